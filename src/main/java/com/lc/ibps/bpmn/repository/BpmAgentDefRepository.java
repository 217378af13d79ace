/*
 * Spring repository for part-agent process rows. BpmAgentRepository looks them up by AGENT_ID_.
 */
package com.lc.ibps.bpmn.repository;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.domain.BpmAgentDef;
import com.lc.ibps.bpmn.persistence.entity.BpmAgentDefPo;

@Repository
public class BpmAgentDefRepository extends AbstractRepository<BpmAgentDefPo, BpmAgentDef> {
}
