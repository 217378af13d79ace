/*
 * Replacement for the org server's user-group client. Only the members this project calls.
 */
package com.lc.ibps.org.api;

import java.util.List;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.party.persistence.entity.PartyGroupPo;

public interface IPartyGroupService {

	/** 用户所在的用户组。 */
	APIResult<List<PartyGroupPo>> findGroupByUserId(String userId);
}
