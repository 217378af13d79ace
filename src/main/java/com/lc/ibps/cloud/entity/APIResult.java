/*
 * Wraps a service reply: a state code that starts at SUCCESS, a message and cause, the payload,
 * and an ordered map of extra variables. isSuccess and isFailed derive from state alone. They are
 * marked JsonIgnore so they are not written out as fields.
 */
package com.lc.ibps.cloud.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * 服务调用返回结果：state 为 200 表示成功。
 */
public class APIResult<T> {

	public static final int SUCCESS = 200;

	private int state = SUCCESS;
	private String message;
	private String cause;
	private T data;
	/**
	 * LinkedHashMap keeps the variables in the order they were added.
	 */
	private Map<String, Object> variables = new LinkedHashMap<String, Object>();

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public Map<String, Object> getVariables() {
		return variables;
	}

	public void setVariables(Map<String, Object> variables) {
		this.variables = variables;
	}

	public void addVariable(String key, Object value) {
		variables.put(key, value);
	}

	@JsonIgnore
	public boolean isSuccess() {
		return state == SUCCESS;
	}

	@JsonIgnore
	public boolean isFailed() {
		return !isSuccess();
	}
}
