/*
 * Runs one dashboard box's fill function as an async task. It binds the entity's captured request
 * attributes and user id to the worker thread only for the duration of the call, and logs a
 * warning when the task reports failure.
 */
package com.lc.ibps.office.jd.worker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;

import com.jd.platform.async.wrapper.WorkerWrapper;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.office.jd.entity.DashboardEntity;

/**
 * 填充仪表盘的一个框：在实体的请求与当前用户下执行它的函数；失败只记日志。
 */
public class DashboardWorker implements WorkerWrapper.Worker<DashboardEntity, Void>, WorkerWrapper.Callback<DashboardEntity, Void> {

	private static final Logger LOGGER = LoggerFactory.getLogger(DashboardWorker.class);

	@Override
	public Void action(DashboardEntity entity) {
		RequestContextHolder.setRequestAttributes(entity.getAttributes());
		ContextUtil.setCurrentUserId(entity.getUserId());
		try {
			return entity.getFunc().apply(entity.getInfobox());
		} finally {
			ContextUtil.setCurrentUserId(null);
			RequestContextHolder.resetRequestAttributes();
		}
	}

	@Override
	public void result(boolean success, DashboardEntity entity, Void result) {
		// Only failures are logged, naming the box by its data content and message; a successful
		// fill needs no action.
		if (!success) {
			LOGGER.warn("仪表盘【{}】未能填充：{}", entity.getInfobox().getDataContent(), entity.getInfobox().getMessage());
		}
	}
}
