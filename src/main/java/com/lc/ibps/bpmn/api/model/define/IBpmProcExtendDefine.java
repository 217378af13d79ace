/*
 * Gives a process's flags and its global form, which BpmFormService falls back to when a node has
 * no form.
 */
package com.lc.ibps.bpmn.api.model.define;

import com.lc.ibps.bpmn.api.model.node.IExtForm;

/**
 * 流程的设置（BPMN 之外的部分）。
 */
public interface IBpmProcExtendDefine {

	BpmDefineAttributes getExtendAttributes();

	IExtForm getGlobalForm();
}
