/*
 * Describes an action command, which BpmnContextUtil keeps per thread and rebuilds from approval
 * records.
 */
package com.lc.ibps.bpmn.api.cmd;

import java.util.Map;

/**
 * 流程动作的命令：由谁、对哪个实例、带着哪些变量与一次性的传递变量。
 */
public interface ActionCmd {

	String getInstId();

	String getCurUser();

	/**
	 * Holds the action key. When the command is rebuilt, this is the STATUS_ of an approval
	 * record.
	 */
	String getActionName();

	/** 只在本次动作中有效的变量，如 bpm_node_users_（各节点指定的执行人）。 */
	Map<String, Object> getTransitVars();
}
