/*
 * Looks up process definitions by id or key and manages their lifecycle. Suspend and recover each
 * come in a single form and a batch form. The batch forms take a comma-separated id string along
 * with the same cascade and tenant arguments.
 */
package com.lc.ibps.bpmn.api.service;

import java.util.List;

import com.lc.ibps.bpmn.api.model.define.IBpmDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;

/**
 * 流程定义服务：查找、变量、清除测试数据、挂起与恢复。
 */
public interface BpmDefineService {

	/**
	 * Looks up by the exact definition id, so any version can be reached, not only the main one.
	 */
	IBpmDefine getBpmDefinitionByDefId(String defId);

	/** key 的主版本。 */
	IBpmDefine getBpmDefinitionByDefKey(String defKey);

	/** key 的主版本；withXml 不影响结果。 */
	IBpmDefine getBpmDefinitionByDefKey(String defKey, boolean withXml);

	/** 流程变量定义。 */
	List<IBpmVariableDefine> getVariableDefs(String defId);

	/** 流程变量定义（节点没有自己的变量，与 getVariableDefs(defId) 相同）。 */
	List<IBpmVariableDefine> getVariableDefs(String procDefId, String nodeId);

	/** 删除该流程定义的实例、任务与历史。 */
	void cleanData(String defId);

	/** 挂起流程定义；cascade 为 true 时也挂起运行中的实例。 */
	void suspendProcDefById(String defId, Boolean cascade, String tenantId);

	/**
	 * Counterpart of suspendProcDefById, with the same meaning for cascade.
	 */
	void recoverProcDefById(String defId, Boolean cascade, String tenantId);

	/** defIds 为逗号分隔的流程定义 id。 */
	void batchSuspendProcDefById(String defIds, Boolean cascade, String tenantId);

	/**
	 * Takes the same comma-separated id string as the batch suspend.
	 */
	void batchRecoverProcDefById(String defIds, Boolean cascade, String tenantId);
}
