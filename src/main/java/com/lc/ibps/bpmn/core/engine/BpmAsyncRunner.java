/*
 * Runs a process action on a Spring task executor inside one transaction. First it moves the
 * command's request attributes, MDC and current user onto the worker thread. run returns before
 * the action executes.
 */
package com.lc.ibps.bpmn.core.engine;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.request.RequestContextHolder;

import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.cmd.AbstractActionCmd;

/**
 * 异步执行流程动作：在任务执行器上、一个事务中运行，带上命令中的请求、日志上下文与当前用户。
 */
@Component
public class BpmAsyncRunner {

	private static final Logger LOGGER = LoggerFactory.getLogger(BpmAsyncRunner.class);

	@Resource
	private TaskExecutor taskExecutor;
	@Resource
	private TransactionTemplate transactionTemplate;

	public void run(AbstractActionCmd cmd, Runnable action) {
		taskExecutor.execute(() -> {
			RequestContextHolder.setRequestAttributes(cmd.getServletRequestAttributes());
			if (cmd.getMDC() != null) {
				MDC.setContextMap(cmd.getMDC());
			}
			ContextUtil.setCurrentUserId(cmd.getCurUser());
			try {
				// Runtime exceptions reach the template first, so the transaction rolls back. They
				// are then logged and swallowed here, so the caller never sees the failure.
				transactionTemplate.executeWithoutResult(status -> action.run());
			} catch (Exception e) {
				LOGGER.error("异步执行流程动作失败：" + e.getMessage(), e);
			} finally {
				// Thread-locals are cleared even on failure, so a pooled thread does not carry
				// this user, request or log context into its next job.
				ContextUtil.setCurrentUserId(null);
				RequestContextHolder.resetRequestAttributes();
				MDC.clear();
			}
		});
	}
}
