/*
 * Replacement for the common server: categories looked up in SYS_TYPE.
 */
package com.lc.ibps.common.service;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.framework.repository.PoRowMapper;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.common.api.ITypeService;
import com.lc.ibps.common.cat.persistence.entity.TypePo;
import com.lc.ibps.form.service.FormServerStub;

@Service
public class TypeServiceStub implements ITypeService {

	@Resource
	private JdbcTemplate jdbcTemplate;

	@Override
	public APIResult<TypePo> get(String id) {
		return FormServerStub.one(jdbcTemplate.query("SELECT * FROM SYS_TYPE WHERE ID_ = ?", new PoRowMapper<TypePo>(TypePo.class), id), "分类不存在：" + id);
	}
}
