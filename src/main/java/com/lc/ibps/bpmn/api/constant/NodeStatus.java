/*
 * Pairs each task outcome key with a Chinese label. It covers every ActionType key, plus agree,
 * oppose, abandon and save.
 */
package com.lc.ibps.bpmn.api.constant;

/**
 * 任务处理后节点的状态，key 即处理的动作。
 */
public enum NodeStatus {

	AGREE("agree", "同意"),
	OPPOSE("oppose", "反对"),
	ABANDON("abandon", "弃权"),
	SAVE("save", "保存"),
	REJECT("reject", "驳回"),
	REJECT_TO_START("rejectToStart", "驳回发起人"),
	REJECT_TO_PREVIOUS("rejectToPrevious", "驳回上一步"),
	REVOKE("revoke", "撤回"),
	CUSTOM("custom", "自定义");

	private final String key;
	private final String value;

	NodeStatus(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	/** 按 key 取状态，未知的 key 为 null。 */
	public static NodeStatus fromKey(String key) {
		for (NodeStatus status : values()) {
			// Matching is exact and case-sensitive, unlike NodeType.get. A null key matches
			// nothing and yields null rather than throwing.
			if (status.key.equals(key)) {
				return status;
			}
		}
		return null;
	}
}
