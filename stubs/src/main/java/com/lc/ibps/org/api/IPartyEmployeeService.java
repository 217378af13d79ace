/*
 * Replacement for the org server's employee client. Only the members this project calls.
 */
package com.lc.ibps.org.api;

import java.util.Map;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.vo.IdKeyVo;

public interface IPartyEmployeeService {

	/** 这些用户的姓名（name）与头像（photo），按用户 id。 */
	APIResult<Map<String, Map<String, String>>> transfer(IdKeyVo idKeyVo);
}
