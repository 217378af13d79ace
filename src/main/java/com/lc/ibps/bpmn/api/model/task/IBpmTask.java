/*
 * Exposes the three ids needed to place a task: its own id, its instance id and its node id.
 */
package com.lc.ibps.bpmn.api.model.task;

/**
 * 待办任务。
 */
public interface IBpmTask {

	String getId();

	String getProcInstId();

	String getNodeId();
}
