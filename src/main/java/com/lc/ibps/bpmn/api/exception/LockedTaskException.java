/*
 * Unchecked exception carrying only a message, for a task another user holds.
 */
package com.lc.ibps.bpmn.api.exception;

/**
 * 任务已被其他用户锁定。
 */
public class LockedTaskException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public LockedTaskException(String message) {
		super(message);
	}
}
