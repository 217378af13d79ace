package com.lc.ibps.bpmn.api.constant;

/**
 * 任务动作。
 */
public enum ActionType {

	START("start", "启动"),
	AGREE("agree", "同意"),
	OPPOSE("oppose", "反对"),
	ABANDON("abandon", "弃权"),
	REJECT("reject", "驳回"),
	REJECT_TO_START("rejectToStart", "驳回发起人"),
	REJECT_TO_PREVIOUS("rejectToPrevious", "驳回上一步"),
	REVOKE("revoke", "撤回"),
	CUSTOM("custom", "自定义");

	private final String key;
	private final String name;

	ActionType(String key, String name) {
		this.key = key;
		this.name = name;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}
}
