/*
 * Lombok bean naming either a definition or a task with its action name and alias, plus business
 * data.
 */
package com.lc.ibps.bpmn.vo;

import lombok.Getter;
import lombok.Setter;

/**
 * 启动前选择路径与执行人：流程定义，或任务与动作（找该节点动作所触发的流程），以及业务数据。
 */
@Getter
@Setter
public class PreStartVo {

	private String defId;
	private String taskId;
	private String actionName;
	private String actionAlias;
	private String data;
}
