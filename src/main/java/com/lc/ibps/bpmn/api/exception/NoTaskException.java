/*
 * Unchecked exception carrying only a message, for a missing or finished task.
 */
package com.lc.ibps.bpmn.api.exception;

/**
 * 任务不存在或已被处理。
 */
public class NoTaskException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NoTaskException(String message) {
		super(message);
	}
}
