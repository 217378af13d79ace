/*
 * Unchecked exception carrying only a message, for a task whose instance is suspended.
 */
package com.lc.ibps.bpmn.api.exception;

/**
 * 任务所在的流程实例已挂起。
 */
public class SuspendException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SuspendException(String message) {
		super(message);
	}
}
