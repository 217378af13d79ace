/*
 * Replacement for the form server: forms, BO definitions, BO data and form rights kept in FORM_DEF,
 * BO_DEF, BO_DATA and FORM_RIGHTS (stubs-schema.sql, sample rows in stubs-data.sql).
 */
package com.lc.ibps.form.service;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lc.ibps.api.form.vo.FormPermissionVo;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.model.DefaultDataObjectModel;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.persistence.vo.DataObjectVo;
import com.lc.ibps.base.framework.repository.PoRowMapper;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.api.IBoDefService;
import com.lc.ibps.form.api.IBoInstanceService;
import com.lc.ibps.form.api.IFormDefService;
import com.lc.ibps.form.api.IFormRightsMgrService;
import com.lc.ibps.form.form.persistence.entity.FormBoPo;

@Service
public class FormServerStub implements IFormDefService, IBoDefService, IBoInstanceService, IFormRightsMgrService {

	private static final ObjectMapper MAPPER = new ObjectMapper();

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

	@Override
	public APIResult<BoDefPo> getByFormKey(String formKey) {
		return one(jdbcTemplate.query("SELECT B.* FROM BO_DEF B JOIN FORM_DEF F ON F.BO_ID_ = B.ID_ WHERE F.KEY_ = ?", new PoRowMapper<BoDefPo>(BoDefPo.class),
				formKey), "表单不存在或未绑定业务对象：" + formKey);
	}

	@Override
	public APIResult<DataObjectModel> createDataObject(DataObjectVo vo) {
		// 流程没有绑定业务对象时为空的数据对象（版本 0）
		BoDefPo none = new BoDefPo();
		none.setVersion(0);
		APIResult<BoDefPo> boDef = vo.getBoKey() == null ? one(List.of(none), null) : byCode(vo.getBoKey());
		APIResult<DataObjectModel> result = new APIResult<DataObjectModel>();
		if (boDef.isFailed()) {
			result.setState(boDef.getState());
			result.setCause(boDef.getCause());
			return result;
		}
		DefaultDataObjectModel model = new DefaultDataObjectModel();
		model.setBoDef(boDef.getData());
		model.setData(vo.getData() == null ? "{}" : vo.getData());
		model.setVersion(vo.getVersion() == null ? boDef.getData().getVersion() : vo.getVersion());
		result.setData(model);
		return result;
	}

	@Override
	public APIResult<DataObjectModel> getDataObject(String saveMode, String dataId, String boCode, Integer version) {
		List<String> data = jdbcTemplate.queryForList("SELECT DATA_ FROM BO_DATA WHERE BO_CODE_ = ? AND ID_ = ?", String.class, boCode, dataId);
		APIResult<DataObjectModel> result = createDataObject(new DataObjectVo(boCode, version, data.isEmpty() ? null : data.get(0)));
		if (result.isSuccess() && data.isEmpty()) {
			return one(java.util.Collections.<DataObjectModel>emptyList(), "业务数据不存在：" + boCode + "/" + dataId);
		}
		if (result.isSuccess()) {
			result.getData().setId(dataId);
		}
		return result;
	}

	@Override
	public APIResult<Void> mergeDataObject(DataObjectModel dataObject) {
		String code = dataObject.getBoDef().getCode();
		if (code == null) {
			return new APIResult<Void>();
		}
		List<String> old = jdbcTemplate.queryForList("SELECT DATA_ FROM BO_DATA WHERE BO_CODE_ = ? AND ID_ = ?", String.class, code, dataObject.getId());
		try {
			ObjectNode merged = old.isEmpty() ? MAPPER.createObjectNode() : (ObjectNode) MAPPER.readTree(old.get(0));
			merged.setAll((ObjectNode) MAPPER.readTree(dataObject.getNewData() != null ? dataObject.getNewData() : dataObject.getData()));
			jdbcTemplate.update("MERGE INTO BO_DATA (BO_CODE_, ID_, VERSION_, DATA_) KEY (BO_CODE_, ID_) VALUES (?, ?, ?, ?)", code, dataObject.getId(),
					dataObject.getVersion(), merged.toString());
		} catch (Exception e) {
			return one(java.util.Collections.<Void>emptyList(), "业务数据不是 JSON 对象：" + e.getMessage());
		}
		return new APIResult<Void>();
	}

	@Override
	public APIResult<String> getPermission2(FormPermissionVo vo) {
		List<String> permissions = jdbcTemplate.queryForList("SELECT PERMISSION_ FROM FORM_RIGHTS WHERE FORM_KEY_ = ? AND (FLOW_KEY_ IS NULL OR FLOW_KEY_ = ?)"
				+ " AND (NODE_ID_ IS NULL OR NODE_ID_ = ?) ORDER BY NODE_ID_ NULLS LAST, FLOW_KEY_ NULLS LAST", String.class, vo.getFormKey(),
				vo.getRights().get("flowKey"), vo.getRights().get("nodeId"));
		APIResult<String> result = new APIResult<String>();
		result.setData(permissions.isEmpty() ? "{}" : permissions.get(0));
		return result;
	}

	private APIResult<BoDefPo> byCode(String code) {
		return one(jdbcTemplate.query("SELECT * FROM BO_DEF WHERE CODE_ = ?", new PoRowMapper<BoDefPo>(BoDefPo.class), code), "业务对象不存在：" + code);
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
