/*
 * Replacement for the form server: forms and BO definitions looked up in FORM_DEF and BO_DEF
 * (stubs-schema.sql, sample rows in stubs-data.sql).
 */
package com.lc.ibps.form.service;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.framework.repository.PoRowMapper;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.api.IBoDefService;
import com.lc.ibps.form.api.IFormDefService;
import com.lc.ibps.form.form.persistence.entity.FormBoPo;

@Service
public class FormServerStub implements IFormDefService, IBoDefService {

	@Resource
	private JdbcTemplate jdbcTemplate;

	@Override
	public APIResult<FormBoPo> getFormBoByFormKey(String formKey) {
		return one(jdbcTemplate.query("SELECT KEY_ AS FORM_KEY_, BO_ID_ FROM FORM_DEF WHERE KEY_ = ?", new PoRowMapper<FormBoPo>(FormBoPo.class), formKey),
				"表单不存在：" + formKey);
	}

	@Override
	public APIResult<BoDefPo> get(String boId) {
		return one(jdbcTemplate.query("SELECT * FROM BO_DEF WHERE ID_ = ?", new PoRowMapper<BoDefPo>(BoDefPo.class), boId), "业务对象不存在：" + boId);
	}

	/** 第一条为结果数据；没有时为失败结果。 */
	public static <T> APIResult<T> one(List<T> list, String notFound) {
		APIResult<T> result = new APIResult<T>();
		if (list.isEmpty()) {
			result.setState(404);
			result.setMessage(notFound);
			result.setCause(notFound);
		} else {
			result.setData(list.get(0));
		}
		return result;
	}
}
