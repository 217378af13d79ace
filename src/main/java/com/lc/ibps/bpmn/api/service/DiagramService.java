package com.lc.ibps.bpmn.api.service;

import com.lc.ibps.bpmn.api.model.def.BpmDefLayout;

/**
 * 流程图。
 */
public interface DiagramService {

	/** 流程定义的流程图布局；定义不存在时为 null。 */
	BpmDefLayout getLayoutByDefId(String defId);
}
