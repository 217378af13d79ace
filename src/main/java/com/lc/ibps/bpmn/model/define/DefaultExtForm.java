/*
 * Plain Lombok bean that carries a node's external form category, form value and name for the
 * IExtForm interface.
 */
package com.lc.ibps.bpmn.model.define;

import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.node.IExtForm;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DefaultExtForm implements IExtForm {

	private FormCategory type;
	private String formValue;
	private String name;
}
