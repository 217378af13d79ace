/*
 * Replacement for the form server's BO-definition client. Only the members this project calls.
 */
package com.lc.ibps.form.api;

import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.cloud.entity.APIResult;

public interface IBoDefService {

	APIResult<BoDefPo> get(String boId);

	/** 表单所绑定的业务对象。 */
	APIResult<BoDefPo> getByFormKey(String formKey);
}
