/*
 * Row linking a definition's node and action to the key of the process to start. defId names the
 * owning definition.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

import lombok.Getter;
import lombok.Setter;

/**
 * 触发流程：节点上的动作（action）触发启动流程 trigerFlowKey。来自流程设置中节点的 trigerFlows。
 */
@Getter
@Setter
public class BpmTrigerFlowPo extends AbstractPo {

	private static final long serialVersionUID = 1L;

	private String defId;
	private String nodeId;
	private String action;
	private String trigerFlowKey;
}
