/*
 * Lists the form kinds and maps them to and from JSON by key, through getKey and fromKey.
 */
package com.lc.ibps.bpmn.api.model.form;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * 表单类别：inner 在线表单（表单 key），urlLoad 按 URL 加载，frame 嵌入页面。
 */
public enum FormCategory {

	INNER("inner"), URL_LOAD("urlLoad"), FRAME("frame");

	private final String key;

	FormCategory(String key) {
		this.key = key;
	}

	@JsonValue
	public String getKey() {
		return key;
	}

	@JsonCreator
	public static FormCategory fromKey(String key) {
		for (FormCategory category : values()) {
			// Matching is case-insensitive. An unknown or null key gives null, and Jackson then
			// uses null as the value.
			if (category.key.equalsIgnoreCase(key)) {
				return category;
			}
		}
		return null;
	}
}
