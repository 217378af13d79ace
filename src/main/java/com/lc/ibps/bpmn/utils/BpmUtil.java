/*
 * Climbs from a process instance through its parent instances and returns the global form of the
 * nearest ancestor whose definition has one.
 */
package com.lc.ibps.bpmn.utils;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;

/**
 * 流程的工具。
 */
public class BpmUtil {

	/** 子流程实例的父流程（逐级向上）的全局表单；没有时为 null。 */
	public static IExtForm getParentGlobalForm(String procInstId) {
		BpmInstRepository repository = AppUtil.getBean(BpmInstRepository.class);
		BpmInstPo inst = repository.get(procInstId);
		// The starting instance's own definition is never consulted. A missing parent instance
		// ends the walk, while a parent with a missing definition or no global form moves the walk
		// up another level.
		while (inst != null && inst.getParentInstId() != null) {
			inst = repository.get(inst.getParentInstId());
			IBpmProcDefine<IBpmProcExtendDefine> procDefine = inst == null ? null : AppUtil.getBean(IBpmDefineReader.class).getBpmProcDefine(inst.getProcDefId());
			if (procDefine != null && procDefine.getBpmProcExtendDefine().getGlobalForm() != null) {
				return procDefine.getBpmProcExtendDefine().getGlobalForm();
			}
		}
		return null;
	}
}
