/*
 * Finds a process definition's guide record through the inherited findOne on DEF_ID_.
 */
package com.lc.ibps.bpmn.repository;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.domain.BpmGuide;
import com.lc.ibps.bpmn.persistence.entity.BpmGuidePo;

@Repository
public class BpmGuideRepository extends AbstractRepository<BpmGuidePo, BpmGuide> {

	public BpmGuidePo getByDefId(String defId) {
		return findOne("DEF_ID_ = ?", defId);
	}
}
