/*
 * One process key covered by a part-type agent. BpmAgentRepository loads these rows by agentId.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

import lombok.Getter;
import lombok.Setter;

/**
 * 流程代理定义：部分代理时，一个代理所代理的流程。
 */
@Getter
@Setter
public class BpmAgentDefPo extends AbstractPo {

	private static final long serialVersionUID = 1L;

	private String agentId;
	private String procDefKey;
}
