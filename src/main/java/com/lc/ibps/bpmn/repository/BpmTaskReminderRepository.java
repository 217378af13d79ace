/*
 * Finds reminder settings for a definition node and reorders a node list so the current node
 * leads.
 */
package com.lc.ibps.bpmn.repository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.domain.BpmTaskReminder;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskReminderPo;

@Repository
public class BpmTaskReminderRepository extends AbstractRepository<BpmTaskReminderPo, BpmTaskReminder> {

	public List<BpmTaskReminderPo> findByDefIdAndNodeId(String procDefId, String nodeId) {
		return findBy("PROC_DEF_ID_ = ? AND NODE_ID_ = ?", procDefId, nodeId);
	}

	/** 节点列表，当前节点排在最前。 */
	public List<IBpmNodeDefine> wrapNodeForCurFirst(List<IBpmNodeDefine> nodes, String nodeId) {
		// Sorts a copy, leaving the caller's list unchanged.
		List<IBpmNodeDefine> list = new ArrayList<IBpmNodeDefine>(nodes);
		// Boolean.compare puts false before true, so the node whose id equals nodeId (key false)
		// goes first. The sort is stable, so the rest keep their order. Example: [A,B,C] with
		// nodeId B gives [B,A,C].
		list.sort((a, b) -> Boolean.compare(!a.getNodeId().equals(nodeId), !b.getNodeId().equals(nodeId)));
		return list;
	}
}
