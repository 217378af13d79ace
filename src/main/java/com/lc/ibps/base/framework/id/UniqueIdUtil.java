/*
 * Ids are the string form of an atomic counter seeded at class load with the current milliseconds
 * times 1000 and incremented on each call.
 */
package com.lc.ibps.base.framework.id;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 生成进程内唯一、递增的主键。
 */
public class UniqueIdUtil {

	private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() * 1000);

	public static String getId() {
		return String.valueOf(SEQ.incrementAndGet());
	}
}
