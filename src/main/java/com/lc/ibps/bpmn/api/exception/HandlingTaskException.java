/*
 * Unchecked exception carrying only a message, thrown when a task is already being handled, so
 * callers need no throws clause.
 */
package com.lc.ibps.bpmn.api.exception;

/**
 * 任务正在被处理（同一任务同时只能处理一次）。
 */
public class HandlingTaskException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public HandlingTaskException(String message) {
		super(message);
	}
}
