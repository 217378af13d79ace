/*
 * Fills agent records in place with full names from PartyUtil: the delegator, the agenter, and
 * each condition's agenter.
 */
package com.lc.ibps.bpmn.builder;

import java.util.List;

import com.lc.ibps.bpmn.persistence.entity.BpmAgentConditionPo;
import com.lc.ibps.bpmn.persistence.entity.BpmAgentPo;
import com.lc.ibps.bpmn.utils.PartyUtil;

/**
 * 填充流程代理的显示信息：委托人、代理人姓名。
 */
public class BpmAgentBuilder {

	/**
	 * The list itself must not be null. Null entries inside it are skipped by the single-record
	 * form.
	 */
	public static void build(List<BpmAgentPo> list) {
		for (BpmAgentPo po : list) {
			build(po);
		}
	}

	public static void build(BpmAgentPo po) {
		if (po == null) {
			return;
		}
		po.setDelegatorName(PartyUtil.getFullname(po.getDelegatorId()));
		po.setAgenterName(PartyUtil.getFullname(po.getAgenterId()));
		// Conditions may be absent, so a null list is skipped rather than iterated.
		if (po.getConditions() != null) {
			for (BpmAgentConditionPo condition : po.getConditions()) {
				condition.setAgenterName(PartyUtil.getFullname(condition.getAgenterId()));
			}
		}
	}
}
