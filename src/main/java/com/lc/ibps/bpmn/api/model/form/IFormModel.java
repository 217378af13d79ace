/*
 * Describes a resolved form, so callers can choose how to render it from its category and key.
 */
package com.lc.ibps.bpmn.api.model.form;

import java.util.Map;

/**
 * 流程或节点所用的表单：类别、key（在线表单为表单 key，其他为 URL）、来源与表单数据（key、名称、类别）。
 */
public interface IFormModel {

	FormCategory getType();

	String getKey();

	String getFormSource();

	Map<String, Object> getFormData();
}
