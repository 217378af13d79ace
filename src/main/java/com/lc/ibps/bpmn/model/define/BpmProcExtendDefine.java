/*
 * Process settings bean serialised as JSON. Unknown properties are ignored on read, and every
 * field except globalForm starts non-null.
 */
package com.lc.ibps.bpmn.model.define;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lc.ibps.bpmn.api.model.define.BpmDefineAttributes;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.api.model.node.ProcBoDefine;
import com.lc.ibps.bpmn.core.model.var.BpmVariableDefine;

import lombok.Getter;
import lombok.Setter;

/**
 * 流程设置：全局表单、业务对象、变量、扩展属性与各节点的设置。以 JSON 保存在流程定义的 setting 中，
 * 设置页面读写的 data 就是它。
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class BpmProcExtendDefine implements IBpmProcExtendDefine {

	private BpmDefineAttributes extendAttributes = new BpmDefineAttributes();
	private IExtForm globalForm;
	private ProcBoDefine boDefine = new ProcBoDefine();
	private List<BpmVariableDefine> variables = new ArrayList<BpmVariableDefine>();
	/**
	 * When the settings page data is built, this list is replaced by the BPMN nodes.
	 */
	private List<DefaultBpmNodeDefine> nodes = new ArrayList<DefaultBpmNodeDefine>();
}
