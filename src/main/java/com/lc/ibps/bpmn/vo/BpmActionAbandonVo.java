/*
 * Abandon request; the constructor presets action name abandon.
 */
package com.lc.ibps.bpmn.vo;

/**
 * 任务动作：弃权。
 */
public class BpmActionAbandonVo extends BpmActionVo {

	public BpmActionAbandonVo() {
		super("abandon");
	}
}
