/*
 * Lists the service's result states, each with a fixed numeric code and display text; the
 * process-related errors occupy codes 61000 through 61007 and the warning uses 300, so callers can
 * report a failure by its code.
 */
package com.lc.ibps.api.base.constants;

/**
 * 服务返回状态。
 */
public enum StateEnum {

	WARN(300, "警告"),
	ERROR_BPMN(61000, "流程服务异常"),
	ERROR_BPMN_TASK(61001, "流程任务处理异常"),
	ERROR_BPMN_NO_TASK(61002, "任务不存在或已被处理"),
	ERROR_BPMN_LOCKED_TASK(61003, "任务已被他人锁定"),
	ERROR_BPMN_SUSPEND_TASK(61004, "任务已挂起"),
	ERROR_BPMN_PERMISSION_TASK(61005, "没有处理该任务的权限"),
	ERROR_BPMN_HANDLING_TASK(61006, "任务正在处理中"),
	ERROR_BPMN_MONITOR(61007, "流程监控异常");

	private final int code;
	private final String text;

	StateEnum(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}
}
