package com.lc.ibps.bpmn.api.service;

/**
 * 流程定义服务：清除测试数据、挂起与恢复。
 */
public interface BpmDefineService {

	/** 删除该流程定义的实例、任务与历史。 */
	void cleanData(String defId);

	/** 挂起流程定义；cascade 为 true 时也挂起运行中的实例。 */
	void suspendProcDefById(String defId, Boolean cascade, String tenantId);

	void recoverProcDefById(String defId, Boolean cascade, String tenantId);

	/** defIds 为逗号分隔的流程定义 id。 */
	void batchSuspendProcDefById(String defIds, Boolean cascade, String tenantId);

	void batchRecoverProcDefById(String defIds, Boolean cascade, String tenantId);
}
