package com.lc.ibps.bpmn.api.service;

import java.util.List;

import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;

/**
 * 节点的执行人：流程设置中节点所配的人员。
 */
public interface BpmIdentityService {

	/** 实例中某节点的执行人。 */
	List<BpmIdentity> getByNode(String procInstId, String nodeId, boolean extract);

	/** 流程定义中某节点的执行人（预览）。 */
	List<BpmIdentity> findByDefIdNodeIdData(String startUserId, String defId, String instId, String nodeId, boolean runtimePreview, boolean preview);
}
