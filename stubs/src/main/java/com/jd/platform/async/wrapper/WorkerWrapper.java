/*
 * Replacement for the asyncTool library's work unit (no registry serves that library): a worker,
 * its callback and the parameter it works on, built with Builder and run by Async.beginWork.
 */
package com.jd.platform.async.wrapper;

public class WorkerWrapper<T, V> {

	/** 做一件事：由参数得出结果。 */
	public interface Worker<T, V> {
		V action(T param);
	}

	/** 事情做完（或失败、超时）后被告知结果。 */
	public interface Callback<T, V> {
		void result(boolean success, T param, V result);
	}

	private final Worker<T, V> worker;
	private final Callback<T, V> callback;
	private final T param;

	private WorkerWrapper(Worker<T, V> worker, Callback<T, V> callback, T param) {
		this.worker = worker;
		this.callback = callback;
		this.param = param;
	}

	/** 做这件事，并把结果告诉回调；worker 抛出异常时为失败。 */
	public void work() {
		V result = null;
		boolean success = false;
		try {
			result = worker.action(param);
			success = true;
		} finally {
			fail(success, result);
		}
	}

	/** 告诉回调结果（超时时以失败告知）。 */
	public void fail(boolean success, V result) {
		if (callback != null) {
			callback.result(success, param, result);
		}
	}

	public static class Builder<T, V> {
		private Worker<T, V> worker;
		private Callback<T, V> callback;
		private T param;

		public Builder<T, V> worker(Worker<T, V> worker) {
			this.worker = worker;
			return this;
		}

		public Builder<T, V> callback(Callback<T, V> callback) {
			this.callback = callback;
			return this;
		}

		public Builder<T, V> param(T param) {
			this.param = param;
			return this;
		}

		public WorkerWrapper<T, V> build() {
			return new WorkerWrapper<T, V>(worker, callback, param);
		}
	}
}
