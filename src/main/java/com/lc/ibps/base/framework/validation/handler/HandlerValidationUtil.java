/*
 * Creates UniqueHandlerValidation instances and releases them after the guarded work.
 */
package com.lc.ibps.base.framework.validation.handler;

import java.util.function.Function;

import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;

/**
 * 处理校验的创建与释放。
 */
public class HandlerValidationUtil {

	/** 同一 key 下同一对象同时只能有一个处理；name 与 messageFn 用于错误信息。 */
	public static IHandlerValidator<UniqueHandlerValidation> createUniqueHandlerValidator2(String name, String key, Object scope, Function<String, String> messageFn) {
		// Each call returns a new validator with its own held ids, while all validators share one
		// process-wide set of busy tokens.
		return new UniqueHandlerValidation(name, key, messageFn);
	}

	public static void processAfterInvoke(IHandlerValidator<UniqueHandlerValidation> validator) {
		// A null validator is ignored, so this can run in a finally block even when no validator
		// was created.
		if (validator != null) {
			validator.release();
		}
	}
}
