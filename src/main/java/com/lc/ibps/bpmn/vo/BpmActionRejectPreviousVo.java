/*
 * Reject-to-previous request; the constructor presets action name rejectToPrevious.
 */
package com.lc.ibps.bpmn.vo;

/**
 * 任务动作：驳回上一步。
 */
public class BpmActionRejectPreviousVo extends BpmActionVo {

	public BpmActionRejectPreviousVo() {
		super("rejectToPrevious");
	}
}
