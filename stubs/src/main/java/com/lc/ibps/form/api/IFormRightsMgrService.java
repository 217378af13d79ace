/*
 * Replacement for the form server's form-rights client. Only the members this project calls.
 */
package com.lc.ibps.form.api;

import com.lc.ibps.api.form.vo.FormPermissionVo;
import com.lc.ibps.cloud.entity.APIResult;

public interface IFormRightsMgrService {

	/** 表单在某流程某节点上的权限（JSON）。 */
	APIResult<String> getPermission2(FormPermissionVo vo);
}
