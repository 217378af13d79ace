package com.lc.ibps.bpmn.api.nat.task;

import java.util.Map;

/**
 * 引擎中的任务。
 */
public interface NatTaskService {

	/** 任务可见的流程变量。 */
	Map<String, Object> getVariables(String taskId);
}
