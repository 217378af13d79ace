/*
 * Bundles a model's id, key, node list and settings object. Because the settings are typed by T,
 * callers get their own settings class without a cast.
 */
package com.lc.ibps.bpmn.api.model.define;

import java.util.List;

import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;

/**
 * 流程模型：BPMN 的节点与连线，加上流程设置。
 */
public interface IBpmProcDefine<T extends IBpmProcExtendDefine> {

	String getProcDefineId();

	String getProcDefineKey();

	T getBpmProcExtendDefine();

	List<IBpmNodeDefine> getBpmnNodeDefines();
}
