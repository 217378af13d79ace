/*
 * Replacement for the org server: users in PARTY_USER, org, role, position and group entities in
 * PARTY_ENTITY and memberships in PARTY_USER_REL (stubs-schema.sql, sample rows in stubs-data.sql).
 */
package com.lc.ibps.org.party.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.framework.repository.PoRowMapper;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.service.FormServerStub;
import com.lc.ibps.org.api.IPartyEmployeeService;
import com.lc.ibps.org.api.IPartyEntityService;
import com.lc.ibps.org.api.IPartyGroupService;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.DefaultPartyUserPo;
import com.lc.ibps.org.party.persistence.entity.PartyEntityPo;
import com.lc.ibps.org.party.persistence.entity.PartyGroupPo;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;
import com.lc.ibps.org.party.persistence.vo.ExceptRelationVo;
import com.lc.ibps.org.vo.IdKeyVo;

@Service
public class PartyUserServiceImpl implements IPartyUserService, IPartyEntityService, IPartyGroupService, IPartyEmployeeService {

	/** 用户的组织实体：成员关系，加上所负责组织的 orgManager。 */
	private static final String ENTITIES = "SELECT E.ID_, E.NAME_, E.PARTY_TYPE_ FROM PARTY_ENTITY E JOIN PARTY_USER_REL R ON R.PARTY_ID_ = E.ID_ WHERE R.USER_ID_ = ?"
			+ " UNION ALL SELECT E.ID_, E.NAME_, 'orgManager' FROM PARTY_ENTITY E JOIN PARTY_USER_REL R ON R.PARTY_ID_ = E.ID_ WHERE R.USER_ID_ = ? AND R.IS_MANAGER_ = 'Y'";

	@Resource
	private JdbcTemplate jdbcTemplate;

	@Override
	public APIResult<PartyUserPo> get(String userId) {
		return FormServerStub.one(jdbcTemplate.query("SELECT * FROM PARTY_USER WHERE ID_ = ?", new PoRowMapper<PartyUserPo>(PartyUserPo.class), userId),
				"用户不存在：" + userId);
	}

	@Override
	public APIResult<List<DefaultPartyUserPo>> findByParty(String partyId, String partyType) {
		String sql = "employee".equals(partyType) ? "SELECT * FROM PARTY_USER WHERE ID_ = ?"
				: "SELECT U.* FROM PARTY_USER U JOIN PARTY_USER_REL R ON R.USER_ID_ = U.ID_ WHERE R.PARTY_ID_ = ?" + ("orgManager".equals(partyType) ? " AND R.IS_MANAGER_ = 'Y'" : "");
		APIResult<List<DefaultPartyUserPo>> result = new APIResult<List<DefaultPartyUserPo>>();
		result.setData(jdbcTemplate.query(sql + " ORDER BY ID_", new PoRowMapper<DefaultPartyUserPo>(DefaultPartyUserPo.class), partyId));
		return result;
	}

	@Override
	public APIResult<List<PartyEntityPo>> findByAccount(String account) {
		List<String> ids = jdbcTemplate.queryForList("SELECT ID_ FROM PARTY_USER WHERE ACCOUNT_ = ?", String.class, account);
		return findByUserId(ids.isEmpty() ? null : ids.get(0));
	}

	@Override
	public APIResult<List<PartyGroupPo>> findGroupByUserId(String userId) {
		APIResult<List<PartyGroupPo>> result = new APIResult<List<PartyGroupPo>>();
		result.setData(jdbcTemplate.query("SELECT E.ID_, E.NAME_ FROM PARTY_ENTITY E JOIN PARTY_USER_REL R ON R.PARTY_ID_ = E.ID_ WHERE R.USER_ID_ = ? AND E.PARTY_TYPE_ = 'group'",
				new PoRowMapper<PartyGroupPo>(PartyGroupPo.class), userId));
		return result;
	}

	@Override
	public APIResult<List<PartyEntityPo>> findByUserIdExceptRelation(ExceptRelationVo vo) {
		return findByUserId(vo.getUserId());
	}

	@Override
	public APIResult<Map<String, Map<String, String>>> transfer(IdKeyVo idKeyVo) {
		Map<String, Map<String, String>> users = new HashMap<String, Map<String, String>>();
		for (String id : idKeyVo.getIds()) {
			APIResult<PartyUserPo> user = get(id);
			if (user.isSuccess()) {
				Map<String, String> info = new HashMap<String, String>();
				info.put("name", user.getData().getFullname());
				info.put("photo", user.getData().getPhoto());
				users.put(id, info);
			}
		}
		APIResult<Map<String, Map<String, String>>> result = new APIResult<Map<String, Map<String, String>>>();
		result.setData(users);
		return result;
	}

	@Override
	public APIResult<List<PartyEntityPo>> findByUserId(String userId) {
		APIResult<List<PartyEntityPo>> result = new APIResult<List<PartyEntityPo>>();
		result.setData(jdbcTemplate.query(ENTITIES, new PoRowMapper<PartyEntityPo>(PartyEntityPo.class), userId, userId));
		return result;
	}
}
