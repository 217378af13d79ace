/*
 * Unchecked exception carrying a message, for rejecting an operation the caller may not perform.
 */
package com.lc.ibps.base.core.exception;

/**
 * 没有执行该操作的权限。
 */
public class PermissionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public PermissionException(String message) {
		super(message);
	}
}
