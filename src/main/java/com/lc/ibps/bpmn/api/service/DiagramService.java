package com.lc.ibps.bpmn.api.service;

import com.lc.ibps.bpmn.api.model.def.BpmDefLayout;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;

/**
 * 流程图。
 */
public interface DiagramService {

	/** 流程定义的流程图布局；定义不存在时为 null。 */
	BpmDefLayout getLayoutByDefId(String defId);

	/** 任务所在流程定义的流程图布局，标出任务的节点（curNodeId）与该用户能否处理它（canAct）。 */
	BpmDefLayout getLayoutByDefId(BpmTaskPo task, String userId);
}
