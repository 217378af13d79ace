/*
 * Marks how a task reached its holder, with a stored string key for each of the three origins.
 */
package com.lc.ibps.bpmn.api.constant;

/**
 * 任务类型：normal 普通，deliverto 转办来的，agent 代理来的。
 */
public enum TaskType {

	NORMAL("normal"), DELIVERTO("deliverto"), AGENT("agent");

	private final String key;

	TaskType(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
