/*
 * Names the BPMN node kinds and lets Jackson map them to and from their key strings. getKey
 * supplies the JSON value, and get is the creator used when reading.
 */
package com.lc.ibps.bpmn.api.constant;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * 流程节点类型。会签节点（SIGNTASK）是多实例的用户任务。
 */
public enum NodeType {

	START("start"),
	END("end"),
	USERTASK("userTask"),
	SIGNTASK("signTask"),
	EXCLUSIVEGATEWAY("exclusiveGateway"),
	INCLUSIVEGATEWAY("inclusiveGateway"),
	PARALLELGATEWAY("parallelGateway"),
	SUBPROCESS("subProcess"),
	CALLACTIVITY("callActivity");

	private final String key;

	NodeType(String key) {
		this.key = key;
	}

	@JsonValue
	public String getKey() {
		return key;
	}

	/** 按 key 取类型，未知的 key 为 null。 */
	@JsonCreator
	public static NodeType get(String key) {
		for (NodeType type : values()) {
			// Matching is case-insensitive, so both "USERTASK" and "userTask" give USERTASK. A
			// null key gives null, because equalsIgnoreCase(null) is false.
			if (type.key.equalsIgnoreCase(key)) {
				return type;
			}
		}
		return null;
	}
}
