/*
 * Finds instances and starts, drafts, suspends and recovers them. Single suspend and recover take
 * the engine instance id, while the batch forms take comma-separated task ids.
 */
package com.lc.ibps.bpmn.api.service;

import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.cmd.IbpsProcInstCmd;

/**
 * 流程实例：启动、草稿、挂起与恢复。
 */
public interface BpmProcInstService {

	/** 运行中的实例，不存在时为 null。 */
	IBpmProcInst getProcInst(String procInstId);

	/**
	 * Finds an instance by the engine's own instance id, which is the bpmnInstId on IBpmProcInst.
	 */
	IBpmProcInst getProcInstByBpmnInst(String bpmnInstId);

	void suspendProcInst(String bpmnInstId);

	void recoverProcInst(String bpmnInstId);

	/** 挂起这些任务（逗号分隔的任务 id）所在的实例。 */
	void batchSuspendProcInst(String taskIds);

	void batchRecoverProcInst(String taskIds);

	/** 保存草稿：实例与业务数据保存下来，流程不启动。 */
	IBpmProcInst saveDraft(IbpsProcInstCmd cmd);

	/**
	 * The blocking start, which returns the created instance to the caller.
	 */
	IBpmProcInst startProcInst(IbpsProcInstCmd cmd);

	/** 在任务执行器上启动，立即返回。 */
	void startProcInstAsync(IbpsProcInstCmd cmd);
}
