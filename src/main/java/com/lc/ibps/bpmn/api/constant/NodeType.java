package com.lc.ibps.bpmn.api.constant;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * 流程节点类型。会签节点（SIGNTASK）是多实例的用户任务。
 */
public enum NodeType {

	START("start", "开始节点"),
	END("end", "结束节点"),
	USERTASK("userTask", "用户任务"),
	SIGNTASK("signTask", "会签任务"),
	EXCLUSIVEGATEWAY("exclusiveGateway", "分支网关"),
	INCLUSIVEGATEWAY("inclusiveGateway", "条件网关"),
	PARALLELGATEWAY("parallelGateway", "同步网关"),
	SUBPROCESS("subProcess", "内嵌子流程"),
	CALLACTIVITY("callActivity", "外部子流程");

	private final String key;
	private final String value;

	NodeType(String key, String value) {
		this.key = key;
		this.value = value;
	}

	@JsonValue
	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	/** 按 key 取类型，未知的 key 为 null。 */
	@JsonCreator
	public static NodeType get(String key) {
		for (NodeType type : values()) {
			if (type.key.equalsIgnoreCase(key)) {
				return type;
			}
		}
		return null;
	}
}
