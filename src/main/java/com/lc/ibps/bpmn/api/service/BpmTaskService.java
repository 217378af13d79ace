package com.lc.ibps.bpmn.api.service;

import java.util.List;
import java.util.Map;

import com.lc.ibps.bpmn.api.model.task.IBpmTask;

/**
 * 待办任务。
 */
public interface BpmTaskService {

	/**
	 * Looks up by task id. getUserByTask lists candidates, which may be groups (party).
	 */
	IBpmTask getByTaskId(String taskId);

	/** 任务的候选人：type 为 user 或 party，partyType 为实体类型，id。 */
	List<Map<String, String>> getUserByTask(String taskId);
}
