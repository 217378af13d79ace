/*
 * Limits the actions that have a default common phrase to agree and reject, each with its string
 * key.
 */
package com.lc.ibps.bpmn.api.constant;

/**
 * 任务动作（用于取该动作的默认常用语）。
 */
public enum TaskActionType {

	AGREE("agree"), REJECT("reject");

	private final String key;

	TaskActionType(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
