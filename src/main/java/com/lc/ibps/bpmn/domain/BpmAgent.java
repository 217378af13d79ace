/*
 * Domain for an agent setting. It saves and deletes the agent together with its covered
 * definitions and conditions, through repositories looked up from the application context.
 */
package com.lc.ibps.bpmn.domain;

import java.util.List;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.bpmn.persistence.entity.BpmAgentConditionPo;
import com.lc.ibps.bpmn.persistence.entity.BpmAgentDefPo;
import com.lc.ibps.bpmn.persistence.entity.BpmAgentPo;
import com.lc.ibps.bpmn.repository.BpmAgentConditionRepository;
import com.lc.ibps.bpmn.repository.BpmAgentDefRepository;
import com.lc.ibps.bpmn.repository.BpmAgentRepository;

/**
 * 流程代理：与它代理的流程、代理条件一起保存和删除。
 */
public class BpmAgent extends AbstractDomain<BpmAgentPo> {

	public void saveCascade() {
		// Saved first, so the agent has an id to attach its children to.
		save();
		String agentId = getData().getId();
		BpmAgentDefRepository defRepository = AppUtil.getBean(BpmAgentDefRepository.class);
		BpmAgentConditionRepository conditionRepository = AppUtil.getBean(BpmAgentConditionRepository.class);
		// Replaces the children: existing rows are deleted, then each listed one is inserted
		// afresh with its id cleared. A null list leaves none.
		defRepository.deleteByKey("AGENT_ID_", agentId);
		conditionRepository.deleteByKey("AGENT_ID_", agentId);
		List<BpmAgentDefPo> defs = getData().getAgentDefs();
		for (int i = 0; defs != null && i < defs.size(); i++) {
			defs.get(i).setId(null);
			defs.get(i).setAgentId(agentId);
			defRepository.newInstance(defs.get(i)).save();
		}
		List<BpmAgentConditionPo> conditions = getData().getConditions();
		for (int i = 0; conditions != null && i < conditions.size(); i++) {
			conditions.get(i).setId(null);
			conditions.get(i).setAgentId(agentId);
			conditionRepository.newInstance(conditions.get(i)).save();
		}
	}

	public void deleteByIdsCascade(String[] ids) {
		// Children are deleted before the agents themselves.
		for (String id : ids) {
			AppUtil.getBean(BpmAgentDefRepository.class).deleteByKey("AGENT_ID_", id);
			AppUtil.getBean(BpmAgentConditionRepository.class).deleteByKey("AGENT_ID_", id);
		}
		deleteByIds(ids);
	}

	public void setEnable(String id, String isEnabled) {
		// Works on the given id, not on this domain's data. An unknown id raises BaseException.
		BpmAgentPo po = this.<BpmAgentRepository>repository().get(id);
		if (po == null) {
			throw new BaseException("流程代理不存在：" + id);
		}
		po.setIsEnabled(isEnabled);
		this.<BpmAgentRepository>repository().update(po);
	}
}
