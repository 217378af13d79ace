/*
 * Replacement for the org server's user service: looks users up in PARTY_USER.
 */
package com.lc.ibps.org.party.service;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.framework.repository.PoRowMapper;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.service.FormServerStub;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

@Service
public class PartyUserServiceImpl implements IPartyUserService {

	@Resource
	private JdbcTemplate jdbcTemplate;

	@Override
	public APIResult<PartyUserPo> get(String userId) {
		return FormServerStub.one(jdbcTemplate.query("SELECT * FROM PARTY_USER WHERE ID_ = ?", new PoRowMapper<PartyUserPo>(PartyUserPo.class), userId),
				"用户不存在：" + userId);
	}
}
