/*
 * Describes one node of a model, with links to its neighbours and to its owning model. Callers can
 * walk the graph in both directions and climb to the process.
 */
package com.lc.ibps.bpmn.api.model.node;

import java.util.List;

import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.NodeAttributes;

/**
 * 流程节点。
 */
public interface IBpmNodeDefine {

	String getNodeId();

	String getName();

	NodeType getType();

	List<IBpmNodeDefine> getIncomingNodeList();

	List<IBpmNodeDefine> getOutgoingNodeList();

	NodeAttributes getLocalProperties();

	IBpmProcDefine<?> getBpmProcDefine();
}
