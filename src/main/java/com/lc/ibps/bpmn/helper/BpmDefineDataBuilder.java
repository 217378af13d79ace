/*
 * Builds the JSON that the settings page edits. The stored extension settings are copied into a
 * fresh BpmProcExtendDefine. Its node list is then rebuilt from the definition's BPMN nodes, so
 * every BPMN node appears even if it has no stored settings.
 */
package com.lc.ibps.bpmn.helper;

import java.util.ArrayList;
import java.util.List;

import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.model.define.DefaultBpmNodeDefine;

/**
 * 设置页面的数据：流程设置的 JSON，节点取 BPMN 中的全部节点及其设置，未设按钮的节点给默认按钮。
 * 页面改后原样交回 saveSetting。
 */
public class BpmDefineDataBuilder {

	public static String build(String defId, IBpmProcDefine<IBpmProcExtendDefine> procDef) {
		// The casts assume a BpmProcExtendDefine extension and DefaultBpmNodeDefine nodes; any
		// other types throw ClassCastException.
		BpmProcExtendDefine stored = (BpmProcExtendDefine) procDef.getBpmProcExtendDefine();
		BpmProcExtendDefine data = new BpmProcExtendDefine();
		data.setExtendAttributes(stored.getExtendAttributes());
		data.setGlobalForm(stored.getGlobalForm());
		data.setBoDefine(stored.getBoDefine());
		data.setVariables(stored.getVariables());
		List<DefaultBpmNodeDefine> nodes = new ArrayList<DefaultBpmNodeDefine>();
		for (IBpmNodeDefine node : procDef.getBpmnNodeDefines()) {
			DefaultBpmNodeDefine nodeDefine = (DefaultBpmNodeDefine) node;
			// Only nodes whose buttons are null get the defaults; an empty list is kept as it is.
			// The node objects are changed in place.
			if (nodeDefine.getButtons() == null) {
				nodeDefine.setButtons(BpmButtonConfig.getButtons(node.getType(), true));
			}
			nodes.add(nodeDefine);
		}
		data.setNodes(nodes);
		return JacksonUtil.toJsonString(data);
	}

	/** 表单可用的流程变量。 */
	public static String buildFormVars(IBpmProcDefine<IBpmProcExtendDefine> procDef) {
		// Serialises only the variables list.
		return JacksonUtil.toJsonString(((BpmProcExtendDefine) procDef.getBpmProcExtendDefine()).getVariables());
	}
}
