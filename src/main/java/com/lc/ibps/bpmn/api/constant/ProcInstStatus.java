package com.lc.ibps.bpmn.api.constant;

/**
 * 流程实例状态。
 */
public enum ProcInstStatus {

	STATUS_DRAFT("draft", "草稿"),
	STATUS_RUNNING("running", "运行中"),
	STATUS_SUSPEND("suspend", "挂起"),
	STATUS_END("end", "结束"),
	STATUS_MANUAL_END("manualend", "人工终止");

	private final String key;
	private final String value;

	ProcInstStatus(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
