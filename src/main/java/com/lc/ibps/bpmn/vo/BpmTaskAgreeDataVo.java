/*
 * Lombok bean holding a task id, an action name and business data.
 */
package com.lc.ibps.bpmn.vo;

import lombok.Getter;
import lombok.Setter;

/**
 * 任务办理对话框的数据：任务、动作与业务数据。
 */
@Getter
@Setter
public class BpmTaskAgreeDataVo {

	private String taskId;
	private String actionName;
	private String busData;
}
