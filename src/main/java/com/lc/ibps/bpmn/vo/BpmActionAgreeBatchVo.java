/*
 * Batch agree request sharing the action name agree with single agree.
 */
package com.lc.ibps.bpmn.vo;

/**
 * 任务动作：批量同意。
 */
public class BpmActionAgreeBatchVo extends BpmActionVo {

	public BpmActionAgreeBatchVo() {
		super("agree");
	}
}
