/*
 * Trigger request presetting action name custom, the prefix custom buttons carry.
 */
package com.lc.ibps.bpmn.vo;

/**
 * 任务动作：触发流程。
 */
public class BpmActionTriggerVo extends BpmActionVo {

	public BpmActionTriggerVo() {
		super("custom");
	}
}
