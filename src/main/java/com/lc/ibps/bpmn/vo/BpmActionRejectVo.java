/*
 * Reject request; the constructor presets action name reject.
 */
package com.lc.ibps.bpmn.vo;

/**
 * 任务动作：驳回。
 */
public class BpmActionRejectVo extends BpmActionVo {

	public BpmActionRejectVo() {
		super("reject");
	}
}
