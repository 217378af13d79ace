/*
 * Reads logging context values from SLF4J's MDC for the current thread.
 */
package com.lc.ibps.base.core.util;

import java.util.Map;

import org.slf4j.MDC;

/**
 * 日志上下文。
 */
public class LogUtil {

	/** 当前线程的 MDC 副本，用于带到异步线程。 */
	public static Map<String, String> getMDC() {
		return MDC.getCopyOfContextMap();
	}
}
