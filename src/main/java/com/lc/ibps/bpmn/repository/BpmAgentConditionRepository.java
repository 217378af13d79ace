/*
 * Spring repository for agent condition rows, with no methods of its own. BpmAgentRepository uses
 * its inherited findByKey on AGENT_ID_.
 */
package com.lc.ibps.bpmn.repository;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.domain.BpmAgentCondition;
import com.lc.ibps.bpmn.persistence.entity.BpmAgentConditionPo;

@Repository
public class BpmAgentConditionRepository extends AbstractRepository<BpmAgentConditionPo, BpmAgentCondition> {
}
