/*
 * Plain form description with Lombok accessors: category, key, name, the global or node source,
 * and form data.
 */
package com.lc.ibps.bpmn.model;

import java.util.Map;

import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.form.IFormModel;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DefaultFormModel implements IFormModel {

	private FormCategory type;
	private String key;
	private String name;
	/** global 为流程的全局表单，node 为节点表单 */
	private String formSource;
	private Map<String, Object> formData;
}
