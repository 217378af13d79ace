/*
 * Holds the jump modes whose keys NodeAttributes.jumpType stores.
 */
package com.lc.ibps.bpmn.api.constant;

/**
 * 节点的跳转方式：common 按流程走，select 在后续节点中选择，free 跳到任意节点。
 */
public enum JumpType {

	COMMON("common"), SELECT("select"), FREE("free");

	private final String key;

	JumpType(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
