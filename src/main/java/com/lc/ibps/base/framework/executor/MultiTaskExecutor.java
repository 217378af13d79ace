/*
 * Tasks are kept in insertion order, submitted together by start, and awaited by waitForTasks,
 * which then shuts the pool down. The request attributes and current user id are captured from the
 * thread that constructs the executor, installed on each worker before its task runs and cleared
 * afterwards. Tasks added after start are not submitted.
 */
package com.lc.ibps.base.framework.executor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

import com.lc.ibps.base.web.context.ContextUtil;

/**
 * 并行执行多个任务：start 时在各自的线程上开始（带上创建者线程的请求与当前用户），waitForTasks 等它们全部结束；
 * 失败的任务只记日志。
 */
public class MultiTaskExecutor {

	private static final Logger LOGGER = LoggerFactory.getLogger(MultiTaskExecutor.class);

	private final String name;
	private final Map<String, Callable<Void>> tasks = new LinkedHashMap<String, Callable<Void>>();
	private final List<Future<Void>> futures = new ArrayList<Future<Void>>();
	private final RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
	private final String userId = ContextUtil.getCurrentUserId();
	private ExecutorService pool;

	public MultiTaskExecutor(String name) {
		this.name = name;
	}

	public void addTask(String taskName, Callable<Void> task) {
		tasks.put(taskName, task);
	}

	public void start() {
		// One thread per task up to eight, and at least one so an empty task map still gets a
		// pool; e.g. 12 tasks run on 8 threads.
		pool = Executors.newFixedThreadPool(Math.max(1, Math.min(tasks.size(), 8)));
		for (Map.Entry<String, Callable<Void>> task : tasks.entrySet()) {
			futures.add(pool.submit(() -> {
				RequestContextHolder.setRequestAttributes(attributes);
				ContextUtil.setCurrentUserId(userId);
				try {
					return task.getValue().call();
				} catch (Exception e) {
					LOGGER.error(name + " 的任务 " + task.getKey() + " 失败：" + e.getMessage(), e);
					return null;
				} finally {
					ContextUtil.setCurrentUserId(null);
					RequestContextHolder.resetRequestAttributes();
				}
			}));
		}
	}

	/**
	 * start must have been called first, since it creates the pool this method shuts down.
	 */
	public void waitForTasks() throws Exception {
		try {
			for (Future<Void> future : futures) {
				future.get();
			}
		} finally {
			pool.shutdown();
		}
	}
}
