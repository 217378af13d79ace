/*
 * Adds the two ways of choosing the definition to start on top of the shared action command
 * fields.
 */
package com.lc.ibps.bpmn.cmd;

import lombok.Getter;
import lombok.Setter;

/**
 * 启动流程（或保存草稿）的命令：流程定义由 procDefId 或 flowKey（主版本）确定；instId 为继续的草稿实例。
 */
@Getter
@Setter
public class IbpsProcInstCmd extends AbstractActionCmd {

	private String procDefId;
	private String flowKey;
}
