/*
 * Null-safe string checks and a split on a literal separator.
 */
package com.lc.ibps.base.core.util.string;

/**
 * 字符串工具。
 */
public class StringUtil {

	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	public static boolean isBlank(String str) {
		// Blank also covers strings of only whitespace, which isEmpty treats as non-empty.
		return str == null || str.trim().isEmpty();
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	public static String[] split(String str, String separator) {
		// The separator is quoted so it matches literally, e.g. split("a.b", ".") gives [a, b];
		// null or empty input gives an empty array.
		return isEmpty(str) ? new String[0] : str.split(java.util.regex.Pattern.quote(separator));
	}
}
