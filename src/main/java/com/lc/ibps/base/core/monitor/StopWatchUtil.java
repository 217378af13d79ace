/*
 * Times the steps of one logical operation identified by a caller-chosen localId.
 * initAndStartLocal creates a stopwatch and starts its first task, stopAndStartNewLocal closes the
 * running task and opens the next, and stopAndPrintLocal stops it, logs every task's time and
 * forgets the id. Stopwatches and levels live in static concurrent maps keyed by localId, so
 * concurrent operations need distinct ids.
 */
package com.lc.ibps.base.core.monitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.springframework.util.StopWatch;

/**
 * 分步计时：以 localId 区分各次调用，结束时按开始时给定的日志级别打印各步耗时。
 */
public class StopWatchUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(StopWatchUtil.class);
	private static final Map<String, StopWatch> WATCHES = new ConcurrentHashMap<String, StopWatch>();
	private static final Map<String, Level> LEVELS = new ConcurrentHashMap<String, Level>();

	public static void initAndStartLocal(String localId, Level level, String step, String taskName) {
		StopWatch watch = new StopWatch(step);
		watch.start(taskName);
		WATCHES.put(localId, watch);
		LEVELS.put(localId, level);
	}

	public static void stopAndStartNewLocal(String localId, String step, String taskName) {
		StopWatch watch = WATCHES.get(localId);
		if (watch != null) {
			if (watch.isRunning()) {
				watch.stop();
			}
			watch.start(taskName);
		}
	}

	public static void stopAndPrintLocal(String localId, String step) {
		StopWatch watch = WATCHES.remove(localId);
		Level level = LEVELS.remove(localId);
		if (watch == null) {
			return;
		}
		if (watch.isRunning()) {
			watch.stop();
		}
		// DEBUG output needs the logger's debug level enabled; TRACE is never printed, and any
		// other level, including null, is logged at INFO.
		if (level == Level.DEBUG && LOGGER.isDebugEnabled()) {
			LOGGER.debug(watch.prettyPrint());
		} else if (level != Level.DEBUG && level != Level.TRACE) {
			LOGGER.info(watch.prettyPrint());
		}
	}
}
