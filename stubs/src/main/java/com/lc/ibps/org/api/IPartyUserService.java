/*
 * Replacement for the org server's user client (the org server is another service of the suite and
 * cannot be had here). Only the members this project calls.
 */
package com.lc.ibps.org.api;

import java.util.List;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.party.persistence.entity.DefaultPartyUserPo;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

public interface IPartyUserService {

	APIResult<PartyUserPo> get(String userId);

	/** 组织实体的用户：partyType 为 employee（用户本人）、org、orgManager、role、position 或 group。 */
	APIResult<List<DefaultPartyUserPo>> findByParty(String partyId, String partyType);
}
