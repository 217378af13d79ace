/*
 * Replacement for the asyncTool library's executor (no registry serves that library): runs work
 * units in parallel on java.util.concurrent and waits for them up to a timeout.
 */
package com.jd.platform.async.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.jd.platform.async.wrapper.WorkerWrapper;

public class Async {

	private static final ExecutorService POOL = Executors.newCachedThreadPool();

	/** 并行运行这些工作，最多等 timeout 毫秒；返回是否全部按时完成，未完成的以失败告知其回调。 */
	@SuppressWarnings("rawtypes")
	public static boolean beginWork(long timeout, WorkerWrapper... wrappers) throws InterruptedException {
		List<Future<?>> futures = new ArrayList<Future<?>>();
		for (WorkerWrapper wrapper : wrappers) {
			futures.add(POOL.submit(wrapper::work));
		}
		long deadline = System.currentTimeMillis() + timeout;
		boolean allDone = true;
		for (int i = 0; i < futures.size(); i++) {
			try {
				futures.get(i).get(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
			} catch (TimeoutException e) {
				futures.get(i).cancel(true);
				wrappers[i].fail(false, null);
				allDone = false;
			} catch (ExecutionException e) {
				allDone = false;
			}
		}
		return allDone;
	}
}
