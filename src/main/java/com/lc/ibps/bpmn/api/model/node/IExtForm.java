/*
 * Names a form by category and value. Jackson reads it as DefaultExtForm, because the interface
 * cannot be instantiated.
 */
package com.lc.ibps.bpmn.api.model.node;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.model.define.DefaultExtForm;

/**
 * 流程或节点所用的表单。
 */
@JsonDeserialize(as = DefaultExtForm.class)
public interface IExtForm {

	FormCategory getType();

	/** 在线表单为表单 key，其他为 URL。 */
	String getFormValue();
}
