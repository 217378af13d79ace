/*
 * validate reports errors for the ids it could not claim; release frees those it did claim.
 */
package com.lc.ibps.base.framework.validation.handler;

/**
 * 处理前的校验：validate 占用所校验的对象，processAfterInvoke 时释放。
 */
public interface IHandlerValidator<T> {

	HandlerValidationErrors validate(String... ids);

	void release();
}
