/*
 * Process definition bean holding the engine definition id and key, the name, the extension
 * settings and the BPMN node list, which starts empty.
 */
package com.lc.ibps.bpmn.model.define;

import java.util.ArrayList;
import java.util.List;

import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DefaultBpmProcDefine implements IBpmProcDefine<BpmProcExtendDefine> {

	private String procDefineId;
	private String procDefineKey;
	private String name;
	private BpmProcExtendDefine bpmProcExtendDefine;
	private List<IBpmNodeDefine> bpmnNodeDefines = new ArrayList<IBpmNodeDefine>();
}
