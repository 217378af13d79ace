/*
 * Sort direction; fromString gives DESC only for a case-insensitive "desc", and anything else,
 * including null, gives ASC.
 */
package com.lc.ibps.api.base.query;

/**
 * 排序方向。
 */
public enum Direction {
	ASC, DESC;

	public static Direction fromString(String value) {
		return "desc".equalsIgnoreCase(value) ? DESC : ASC;
	}
}
