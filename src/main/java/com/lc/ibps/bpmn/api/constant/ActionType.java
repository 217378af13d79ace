/*
 * Maps each task action constant to its string key. Every key here also appears in NodeStatus.
 */
package com.lc.ibps.bpmn.api.constant;

/**
 * 任务动作。
 */
public enum ActionType {

	REJECT("reject"),
	REJECT_TO_START("rejectToStart"),
	REJECT_TO_PREVIOUS("rejectToPrevious"),
	REVOKE("revoke"),
	CUSTOM("custom");

	private final String key;

	ActionType(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
