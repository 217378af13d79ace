/*
 * Replacement for the common server's category client (the common server is another service of the
 * suite and cannot be had here). Only the members this project calls.
 */
package com.lc.ibps.common.api;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.common.cat.persistence.entity.TypePo;

public interface ITypeService {

	APIResult<TypePo> get(String id);
}
