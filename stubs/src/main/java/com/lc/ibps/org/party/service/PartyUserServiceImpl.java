/*
 * Replacement for the org server's user service: looks users up in PARTY_USER.
 */
package com.lc.ibps.org.party.service;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.framework.repository.PoRowMapper;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

@Service
public class PartyUserServiceImpl implements IPartyUserService {

	@Resource
	private JdbcTemplate jdbcTemplate;

	@Override
	public APIResult<PartyUserPo> get(String userId) {
		APIResult<PartyUserPo> result = new APIResult<PartyUserPo>();
		List<PartyUserPo> users = jdbcTemplate.query("SELECT * FROM PARTY_USER WHERE ID_ = ?", new PoRowMapper<PartyUserPo>(PartyUserPo.class), userId);
		if (users.isEmpty()) {
			result.setState(404);
			result.setMessage("用户不存在");
			result.setCause("用户不存在：" + userId);
		} else {
			result.setData(users.get(0));
		}
		return result;
	}
}
