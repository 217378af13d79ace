/*
 * Reads agents together with their child tables. getAgenter takes the first active agent row, in
 * creation order, that covers a process, and queries the def and condition repositories only for
 * part and condition types. loadCascade attaches both child lists to one agent.
 */
package com.lc.ibps.bpmn.repository;

import java.util.Date;
import java.util.function.Predicate;

import javax.annotation.Resource;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.domain.BpmAgent;
import com.lc.ibps.bpmn.persistence.entity.BpmAgentConditionPo;
import com.lc.ibps.bpmn.persistence.entity.BpmAgentDefPo;
import com.lc.ibps.bpmn.persistence.entity.BpmAgentPo;

@Repository
public class BpmAgentRepository extends AbstractRepository<BpmAgentPo, BpmAgent> {

	@Resource
	private BpmAgentDefRepository bpmAgentDefRepository;
	@Resource
	private BpmAgentConditionRepository bpmAgentConditionRepository;

	/**
	 * 委托人此刻对该流程的代理人：启用的、在有效期内的代理中，全部代理（all）的，代理了该流程（part）的，
	 * 或该流程的条件（condition）成立的；没有时为 null。条件为空时视为成立。
	 */
	public String getAgenter(String delegatorId, String procDefKey, Predicate<String> condition) {
		// One instant is bound to both bounds, so the start and end checks see the same time.
		Date now = new Date();
		for (BpmAgentPo agent : findBy("DELEGATOR_ID_ = ? AND IS_ENABLED_ = 'Y' AND (EFFECTIVE_TIME_ IS NULL OR EFFECTIVE_TIME_ <= ?)"
				+ " AND (EXPIRY_TIME_ IS NULL OR EXPIRY_TIME_ >= ?) ORDER BY CREATE_TIME_", delegatorId, now, now)) {
			// Rows are checked oldest first, so an earlier all-type agent wins over a later part
			// or condition agent, and an earlier matching part agent wins over a later all-type
			// one.
			if ("all".equals(agent.getAgentType())) {
				return agent.getAgenterId();
			}
			if ("part".equals(agent.getAgentType())) {
				for (BpmAgentDefPo def : bpmAgentDefRepository.findByKey("AGENT_ID_", agent.getId())) {
					if (def.getProcDefKey().equals(procDefKey)) {
						return agent.getAgenterId();
					}
				}
			}
			if ("condition".equals(agent.getAgentType())) {
				for (BpmAgentConditionPo cond : bpmAgentConditionRepository.findByKey("AGENT_ID_", agent.getId())) {
					// The caller's predicate evaluates the condition text, and a blank condition
					// matches without calling it. Unlike the other types, the agenter comes from
					// the condition row, not from the agent row.
					if (procDefKey.equals(cond.getProcDefKey()) && (StringUtil.isBlank(cond.getCondition()) || condition.test(cond.getCondition()))) {
						return cond.getAgenterId();
					}
				}
			}
		}
		return null;
	}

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
