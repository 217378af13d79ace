/*
 * Save request; the constructor presets action name save.
 */
package com.lc.ibps.bpmn.vo;

/**
 * 任务动作：保存。
 */
public class BpmActionSaveVo extends BpmActionVo {

	public BpmActionSaveVo() {
		super("save");
	}
}
