/*
 * Walks an instance's flow records and its definition graph. getHistoryListBpmNodeDefine follows
 * preNodeId back through the latest record of each earlier node, collecting user and sign nodes.
 * hasAndOrGateway looks one step before or after a node for inclusive or parallel gateways.
 */
package com.lc.ibps.bpmn.utils;

import java.util.ArrayList;
import java.util.List;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmExecPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.repository.BpmExecRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;

/**
 * 流转记录的工具。
 */
public class BpmExecUtil {

	/**
	 * 实例已走过的、在该任务之前的用户节点（direction 为 pre），沿流转记录逐个往回，最近的在前。
	 */
	public static List<IBpmNodeDefine> getHistoryListBpmNodeDefine(BpmExecPo exec, String procDefId, String nodeId, String direction) {
		List<IBpmNodeDefine> nodes = new ArrayList<IBpmNodeDefine>();
		IBpmDefineReader reader = AppUtil.getBean(IBpmDefineReader.class);
		BpmExecRepository repository = AppUtil.getBean(BpmExecRepository.class);
		// Only direction pre walks, and any other value gives an empty list. Each step moves to
		// the last record of the previous node in the same instance.
		for (BpmExecPo cur = exec; cur != null && "pre".equals(direction); cur = repository.getLastByNode(cur.getProcInstId(), cur.getPreNodeId())) {
			IBpmNodeDefine node = reader.getNode(procDefId, cur.getPreNodeId());
			// Stops at an unknown node, a node already collected, or the node the walk is for;
			// gateways and other non-task nodes are passed over without being added. Example: a
			// record chain task3 <- gateway <- task2 <- task1 with nodeId task3 returns [task2,
			// task1].
			if (node == null || nodes.contains(node) || node.getNodeId().equals(nodeId)) {
				break;
			}
			if (NodeType.USERTASK.equals(node.getType()) || NodeType.SIGNTASK.equals(node.getType())) {
				nodes.add(node);
			}
		}
		return nodes;
	}

	/** 节点之前（pre）或之后（after）直接相连的是否有包容或并行网关。 */
	public static boolean hasAndOrGateway(String procInstId, String nodeId, String direction) {
		BpmInstPo inst = AppUtil.getBean(BpmInstRepository.class).get(procInstId);
		IBpmNodeDefine node = inst == null ? null : AppUtil.getBean(IBpmDefineReader.class).getNode(inst.getProcDefId(), nodeId);
		if (node == null) {
			return false;
		}
		// Any direction other than pre checks the outgoing neighbours.
		for (IBpmNodeDefine near : "pre".equals(direction) ? node.getIncomingNodeList() : node.getOutgoingNodeList()) {
			if (NodeType.INCLUSIVEGATEWAY.equals(near.getType()) || NodeType.PARALLELGATEWAY.equals(near.getType())) {
				return true;
			}
		}
		return false;
	}
}
