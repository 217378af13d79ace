/*
 * Replacement for the org server's party-entity client. Only the members this project calls.
 */
package com.lc.ibps.org.api;

import java.util.List;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.party.persistence.entity.PartyEntityPo;

public interface IPartyEntityService {

	/** 用户所属的组织、角色、岗位、用户组，以及他负责的组织（orgManager）。 */
	APIResult<List<PartyEntityPo>> findByAccount(String account);

	APIResult<List<PartyEntityPo>> findByUserId(String userId);
}
