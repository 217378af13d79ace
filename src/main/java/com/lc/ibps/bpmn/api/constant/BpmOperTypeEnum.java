/*
 * Lists process operation types, each with a key, a Chinese display name and a runtime flag.
 * Jackson writes each constant as an object of its getter properties, key and value, rather than
 * as a bare name. fromKey turns a stored key back into a constant, as BpmOperLogBuilder does for
 * log entries. listRuntime filters the constants by the flag.
 */
package com.lc.ibps.bpmn.api.constant;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonFormat;

/**
 * 流程操作类型；runtime 为流程运行时的操作，其余为定义上的操作。
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum BpmOperTypeEnum {

	START("start", "启动", true),
	AGREE("agree", "同意", true),
	OPPOSE("oppose", "反对", true),
	ABANDON("abandon", "弃权", true),
	REJECT("reject", "驳回", true),
	REJECT_TO_START("rejectToStart", "驳回发起人", true),
	REJECT_TO_PREVIOUS("rejectToPrevious", "驳回上一步", true),
	REVOKE("revoke", "撤回", true),
	SHIFT("shift", "转办", true),
	ADD_SIGN("addSign", "补签", true),
	END_PROCESS("endProcess", "终止", true),
	SUSPEND("suspend", "挂起", true),
	RECOVER("recover", "恢复", true),
	/**
	 * DEPLOY and REMOVE are the only constants with runtime set to false, so listRuntime leaves
	 * both out.
	 */
	DEPLOY("deploy", "发布", false),
	REMOVE("remove", "删除", false);

	private final String key;
	private final String value;
	private final boolean runtime;

	BpmOperTypeEnum(String key, String value, boolean runtime) {
		this.key = key;
		this.value = value;
		this.runtime = runtime;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Does a linear scan with an exact, case-sensitive match. A null or unknown key yields null,
	 * so callers must check the result.
	 */
	public static BpmOperTypeEnum fromKey(String key) {
		for (BpmOperTypeEnum type : values()) {
			if (type.key.equals(key)) {
				return type;
			}
		}
		return null;
	}

	/** 运行时的操作类型。 */
	public static List<BpmOperTypeEnum> listRuntime() {
		// Builds a new list on every call, in declaration order, so callers may change it. With
		// the current constants it holds 13 entries.
		List<BpmOperTypeEnum> list = new ArrayList<BpmOperTypeEnum>();
		for (BpmOperTypeEnum type : values()) {
			if (type.runtime) {
				list.add(type);
			}
		}
		return list;
	}
}
