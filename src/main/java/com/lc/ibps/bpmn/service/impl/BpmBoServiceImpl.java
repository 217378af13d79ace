/*
 * Connects process definitions to business-object data. boDefine reads a definition's
 * business-object setting, and the other methods use its key and version to fetch, create or merge
 * data through the form service. A failed service result falls back to an empty model, returns no
 * variables, or throws via check, depending on the method. boVariables converts fields named like
 * the definition's variables into typed values.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.vo.DataObjectVo;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.ProcBoDefine;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.DataObjectHandler;
import com.lc.ibps.bpmn.core.model.var.BpmVariableDefine;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.form.api.IBoInstanceService;

@Service
public class BpmBoServiceImpl implements BpmBoService, DataObjectHandler {

	@Resource
	private IBpmDefineReader bpmDefineReader;
	@Resource
	private IBoInstanceService boInstanceService;

	private ProcBoDefine boDefine(String defId) {
		IBpmProcDefine<BpmProcExtendDefine> procDefine = bpmDefineReader.getBpmProcDefine(defId);
		// Null when the reader knows no definition for this id.
		return procDefine == null ? null : procDefine.getBpmProcExtendDefine().getBoDefine();
	}

	@Override
	public DataObjectModel getDataObjectModelByInst(IBpmProcInst procInst) {
		ProcBoDefine bo = procInst == null ? null : boDefine(procInst.getProcDefId());
		if (bo == null) {
			return null;
		}
		// The storage kind is table or instance according to the setting; the business key
		// identifies the record.
		APIResult<DataObjectModel> result = boInstanceService.getDataObject(bo.isSaveTable() ? "table" : "instance", procInst.getBizKey(), bo.getKey(), bo.getVersion());
		// On failure a fresh empty model for the definition is returned instead; check throws if
		// that creation also fails.
		return result.isSuccess() ? result.getData() : getDataObjectModelByDefId(procInst.getProcDefId());
	}

	@Override
	public DataObjectModel getDataObjectModelByDefId(String defId) {
		ProcBoDefine bo = boDefine(defId);
		// Creates a model with no data, giving an empty object of the configured key and version.
		return bo == null ? null : check(boInstanceService.createDataObject(new DataObjectVo(bo.getKey(), bo.getVersion(), null)));
	}

	@Override
	public Map<String, Object> boVariables(String defId, String bizKey) {
		Map<String, Object> variables = new HashMap<String, Object>();
		ProcBoDefine bo = boDefine(defId);
		// Always reads instance storage, unlike getDataObjectModelByInst, which honours
		// isSaveTable.
		APIResult<DataObjectModel> data = bo == null ? null : boInstanceService.getDataObject("instance", bizKey, bo.getKey(), bo.getVersion());
		if (data == null || data.isFailed()) {
			return variables;
		}
		// The object's data is parsed into a Map so fields can be looked up by variable key.
		Map<?, ?> fields = JacksonUtil.getDTO(data.getData().getData(), Map.class);
		IBpmProcDefine<BpmProcExtendDefine> procDefine = bpmDefineReader.getBpmProcDefine(defId);
		for (BpmVariableDefine var : procDefine.getBpmProcExtendDefine().getVariables()) {
			// Only variables with a non-null field value are set, converted by their declared data
			// type from the value's string form. Example: field value 12 is passed as '12'.
			if (fields.get(var.getKey()) != null) {
				variables.put(var.getKey(), BpmVariableDefine.getValue(var.getDataType(), fields.get(var.getKey()).toString()));
			}
		}
		return variables;
	}

	@Override
	public void save(String defId, String bizKey, String busData) {
		ProcBoDefine bo = boDefine(defId);
		// Definitions without a business-object setting save nothing.
		if (bo == null) {
			return;
		}
		// Builds a model from the busData string, then sets bizKey as its id so the merge targets
		// that record; either service failure throws.
		DataObjectModel model = check(boInstanceService.createDataObject(new DataObjectVo(bo.getKey(), bo.getVersion(), busData)));
		model.setId(bizKey);
		check(boInstanceService.mergeDataObject(model));
	}

	private static <T> T check(APIResult<T> result) {
		// A failed result becomes a BaseException carrying the result's cause; on success the data
		// is returned, which may be null.
		if (result.isFailed()) {
			throw new BaseException(result.getCause());
		}
		return result.getData();
	}
}
