/*
 * Immutable outcome of an operation: an integer result (SUCCESS is 1, FAIL is 0) and a message.
 */
package com.lc.ibps.base.core.entity;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 操作结果：result 为 1 成功、0 失败，message 为说明。
 */
@Getter
@AllArgsConstructor
public class ResultMessage {

	public static final int SUCCESS = 1;
	public static final int FAIL = 0;

	private int result;
	private String message;
}
