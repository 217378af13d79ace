package com.lc.ibps.bpmn.persistence.model;

import lombok.Getter;
import lombok.Setter;

/**
 * 查询审批历史：按实例 id、任务 id 或流程 key 加业务主键；ignoreInstIdNull 为 true 时找不到实例只给警告。
 */
@Getter
@Setter
public class FlowHistoryVo {

	private String instId;
	private String taskId;
	private String defKey;
	private String bizKey;
	/**
	 * Defaults to false, so a missing instance fails unless this is set.
	 */
	private boolean ignoreInstIdNull;
}
