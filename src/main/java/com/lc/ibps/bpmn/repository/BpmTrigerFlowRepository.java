/*
 * Finds the trigger-flow settings of one definition node through the inherited findBy on DEF_ID_
 * and NODE_ID_; several rows may be returned.
 */
package com.lc.ibps.bpmn.repository;

import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.domain.BpmTrigerFlow;
import com.lc.ibps.bpmn.persistence.entity.BpmTrigerFlowPo;

@Repository
public class BpmTrigerFlowRepository extends AbstractRepository<BpmTrigerFlowPo, BpmTrigerFlow> {

	public List<BpmTrigerFlowPo> findByDefIdAndNodeId(String defId, String nodeId) {
		return findBy("DEF_ID_ = ? AND NODE_ID_ = ?", defId, nodeId);
	}
}
