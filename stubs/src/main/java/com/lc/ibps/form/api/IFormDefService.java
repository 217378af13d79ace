/*
 * Replacement for the form server's form-definition client (the form server is another service of
 * the suite and cannot be had here). Only the members this project calls.
 */
package com.lc.ibps.form.api;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.form.persistence.entity.FormBoPo;

public interface IFormDefService {

	/** 表单所绑定的业务对象。 */
	APIResult<FormBoPo> getFormBoByFormKey(String formKey);
}
