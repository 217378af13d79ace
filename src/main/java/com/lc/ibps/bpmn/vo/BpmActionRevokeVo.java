/*
 * Revoke request; the constructor presets action name revoke.
 */
package com.lc.ibps.bpmn.vo;

/**
 * 任务动作：撤回。
 */
public class BpmActionRevokeVo extends BpmActionVo {

	public BpmActionRevokeVo() {
		super("revoke");
	}
}
