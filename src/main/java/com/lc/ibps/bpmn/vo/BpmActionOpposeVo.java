/*
 * Oppose request; the constructor presets action name oppose.
 */
package com.lc.ibps.bpmn.vo;

/**
 * 任务动作：反对。
 */
public class BpmActionOpposeVo extends BpmActionVo {

	public BpmActionOpposeVo() {
		super("oppose");
	}
}
