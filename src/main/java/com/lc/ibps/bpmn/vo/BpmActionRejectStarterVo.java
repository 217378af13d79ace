/*
 * Reject-to-starter request; the constructor presets action name rejectToStart.
 */
package com.lc.ibps.bpmn.vo;

/**
 * 任务动作：驳回发起人。
 */
public class BpmActionRejectStarterVo extends BpmActionVo {

	public BpmActionRejectStarterVo() {
		super("rejectToStart");
	}
}
