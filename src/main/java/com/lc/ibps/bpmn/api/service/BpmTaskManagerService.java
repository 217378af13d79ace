package com.lc.ibps.bpmn.api.service;

/**
 * 任务的管理操作。
 */
public interface BpmTaskManagerService {

	/** 人工终止这些任务（逗号分隔）所在的实例。 */
	void endProcessByTaskIds(String taskIds, String messageType, String endReason, String userId);
}
