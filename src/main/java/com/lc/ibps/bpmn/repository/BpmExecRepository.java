/*
 * Looks up execution records through the inherited findOne, either by task id or by instance and
 * node.
 */
package com.lc.ibps.bpmn.repository;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.domain.BpmExec;
import com.lc.ibps.bpmn.persistence.entity.BpmExecPo;

@Repository
public class BpmExecRepository extends AbstractRepository<BpmExecPo, BpmExec> {

	public BpmExecPo getByTaskId(String taskId) {
		return findOne("TASK_ID_ = ?", taskId);
	}

	/** 实例中最近一次到达该节点的流转记录。 */
	public BpmExecPo getLastByNode(String procInstId, String nodeId) {
		// Newest CREATE_TIME_ comes first, and ID_ descending breaks ties between records with the
		// same timestamp, so the order is repeatable.
		return findOne("PROC_INST_ID_ = ? AND NODE_ID_ = ? ORDER BY CREATE_TIME_ DESC, ID_ DESC", procInstId, nodeId);
	}
}
