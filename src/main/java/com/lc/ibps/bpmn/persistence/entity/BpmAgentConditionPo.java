/*
 * Child row of an agent. For one process key, it holds a condition expression and the agenter used
 * when that condition holds. agentId points back to the parent BpmAgentPo.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

import lombok.Getter;
import lombok.Setter;

/**
 * 流程代理条件：条件代理时，一个流程满足条件时的代理人。
 */
@Getter
@Setter
public class BpmAgentConditionPo extends AbstractPo {

	private static final long serialVersionUID = 1L;

	private String agentId;
	private String procDefKey;
	private String name;
	/**
	 * BpmAgentRepository.getAgenter treats a blank value as always true.
	 */
	private String condition;
	private String agenterId;
	/** 显示用：代理人姓名 */
	private String agenterName;
}
