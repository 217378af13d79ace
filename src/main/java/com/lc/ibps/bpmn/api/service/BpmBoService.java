package com.lc.ibps.bpmn.api.service;

import java.util.Map;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;

/**
 * 流程的业务数据：按流程绑定的 BO，以实例的业务主键（bizKey）为数据 id。
 */
public interface BpmBoService {

	/** 实例的业务数据；还没有数据时为空数据；流程未绑定 BO 时为 null。 */
	DataObjectModel getDataObjectModelByInst(IBpmProcInst procInst);

	/** 流程 BO 的空数据；流程未绑定 BO 时为 null。 */
	DataObjectModel getDataObjectModelByDefId(String defId);

	/** 业务数据中与流程变量同名的字段，按变量的数据类型转换，作为流程变量（如网关条件所用）。 */
	Map<String, Object> boVariables(String defId, String bizKey);

	/** 保存（合并）实例的业务数据。 */
	void save(String defId, String bizKey, String busData);
}
