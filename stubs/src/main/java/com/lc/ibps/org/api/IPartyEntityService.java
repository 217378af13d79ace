/*
 * Replacement for the org server's party-entity client. Only the members this project calls.
 */
package com.lc.ibps.org.api;

import java.util.List;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.party.persistence.entity.PartyEntityPo;
import com.lc.ibps.org.party.persistence.vo.ExceptRelationVo;

public interface IPartyEntityService {

	/** 用户所属的组织、角色、岗位、用户组，以及他负责的组织（orgManager）。 */
	APIResult<List<PartyEntityPo>> findByAccount(String account);

	APIResult<List<PartyEntityPo>> findByUserId(String userId);

	/** 用户的组织实体；这里的组织实体只有成员与负责人关系，没有要排除的下属（under）关系。 */
	APIResult<List<PartyEntityPo>> findByUserIdExceptRelation(ExceptRelationVo vo);
}
