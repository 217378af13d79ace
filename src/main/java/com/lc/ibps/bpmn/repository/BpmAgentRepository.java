package com.lc.ibps.bpmn.repository;

import javax.annotation.Resource;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.domain.BpmAgent;
import com.lc.ibps.bpmn.persistence.entity.BpmAgentPo;

@Repository
public class BpmAgentRepository extends AbstractRepository<BpmAgentPo, BpmAgent> {

	@Resource
	private BpmAgentDefRepository bpmAgentDefRepository;
	@Resource
	private BpmAgentConditionRepository bpmAgentConditionRepository;

	/** 代理与它代理的流程、代理条件；id 为空或不存在时为 null。 */
	public BpmAgentPo loadCascade(String id) {
		BpmAgentPo po = get(id);
		if (po != null) {
			po.setAgentDefs(bpmAgentDefRepository.findByKey("AGENT_ID_", id));
			po.setConditions(bpmAgentConditionRepository.findByKey("AGENT_ID_", id));
		}
		return po;
	}
}
