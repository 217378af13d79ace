/*
 * Agree request; the constructor presets action name agree.
 */
package com.lc.ibps.bpmn.vo;

/**
 * 任务动作：同意。
 */
public class BpmActionAgreeVo extends BpmActionVo {

	public BpmActionAgreeVo() {
		super("agree");
	}
}
