/*
 * Accumulates error messages; hasError is true once any is added, and toString joins them with a
 * full-width semicolon, giving an empty string when none exist.
 */
package com.lc.ibps.base.framework.validation.handler;

import java.util.ArrayList;
import java.util.List;

/**
 * 校验错误。
 */
public class HandlerValidationErrors {

	private final List<String> errors = new ArrayList<String>();

	public void add(String error) {
		errors.add(error);
	}

	public boolean hasError() {
		return !errors.isEmpty();
	}

	@Override
	public String toString() {
		return String.join("；", errors);
	}
}
