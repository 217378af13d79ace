/*
 * Batch oppose request sharing the action name oppose with single oppose.
 */
package com.lc.ibps.bpmn.vo;

/**
 * 任务动作：批量反对。
 */
public class BpmActionOpposeBatchVo extends BpmActionVo {

	public BpmActionOpposeBatchVo() {
		super("oppose");
	}
}
