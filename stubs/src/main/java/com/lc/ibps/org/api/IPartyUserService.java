/*
 * Replacement for the org server's user client (the org server is another service of the suite and
 * cannot be had here). Only the members this project calls.
 */
package com.lc.ibps.org.api;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

public interface IPartyUserService {

	APIResult<PartyUserPo> get(String userId);
}
