package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 流程代理定义：部分代理时，一个代理所代理的流程。
 */
public class BpmAgentDefPo extends AbstractPo {

	private static final long serialVersionUID = 1L;

	private String agentId;
	private String procDefKey;

	public String getAgentId() {
		return agentId;
	}

	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	public String getProcDefKey() {
		return procDefKey;
	}

	public void setProcDefKey(String procDefKey) {
		this.procDefKey = procDefKey;
	}
}
