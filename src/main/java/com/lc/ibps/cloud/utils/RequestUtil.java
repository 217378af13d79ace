/*
 * Static helpers that read named parameters from an APIRequest and convert them. They fall back to
 * a default when the request is null or the value is empty or blank. A further helper gives the
 * client address of a servlet request.
 */
package com.lc.ibps.cloud.utils;

import javax.servlet.http.HttpServletRequest;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.entity.APIRequest;

/**
 * 读取查询请求中的普通参数。
 */
public class RequestUtil {

	public static String getString(APIRequest request, String key) {
		return getString(request, key, "");
	}

	public static String getString(APIRequest request, String key, String defaultValue) {
		String value = request == null ? null : request.getParameter(key);
		return StringUtil.isEmpty(value) ? defaultValue : value;
	}

	/**
	 * Blank values use the default; other values are trimmed and parsed, so a value such as "abc"
	 * throws NumberFormatException.
	 */
	public static int getInt(APIRequest request, String key, int defaultValue) {
		String value = getString(request, key, null);
		return StringUtil.isBlank(value) ? defaultValue : Integer.parseInt(value.trim());
	}

	public static boolean getBoolean(APIRequest request, String key, boolean defaultValue) {
		String value = getString(request, key, null);
		// Boolean.parseBoolean is true only for "true" in any letter case, so a value such as
		// "yes" reads as false.
		return StringUtil.isBlank(value) ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public static Boolean getBoolean(APIRequest request, String key) {
		return getBoolean(request, key, false);
	}

	public static String getIpAddr(HttpServletRequest request) {
		if (request == null) {
			return "";
		}
		String forwarded = request.getHeader("X-Forwarded-For");
		return StringUtil.isNotBlank(forwarded) ? forwarded.split(",")[0].trim() : request.getRemoteAddr();
	}
}
