/*
 * Resolves which form a process or node uses and gathers the form's data and opinions. The
 * node-level getByDefId picks the node form before the global one. setFormOptions puts the chosen
 * form on a command, which carries it into the action. instFormInfoByInstId combines form, data
 * and opinions for one instance.
 */
package com.lc.ibps.bpmn.api.service;

import java.util.Map;

import com.lc.ibps.bpmn.api.model.form.IFormModel;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.cmd.IbpsProcInstCmd;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;

/**
 * 流程的表单、表单数据与审批意见。
 */
public interface BpmFormService {

	/** 节点的表单，节点没有设置时为流程的全局表单；都没有时为 null。 */
	IFormModel getByDefId(String defId, String nodeId, IBpmProcInst procInst);

	/** 流程的全局表单。 */
	IFormModel getByDefId(String defId, String procInstId);

	/** 实例的审批意见（opinionList）。 */
	Map<String, Object> getFormOpinion(String defId, String procInstId, String userId);

	/** 把表单数据与实例信息放入 attributes。 */
	void getFormInstData(String defId, String procInstId, String userId, Map<String, Object> formData, Map<String, Object> attributes);

	/** 把所用的表单作为传递变量 form 放入命令。 */
	void setFormOptions(IbpsTaskFinishCmd cmd, String procDefId, String nodeId, IBpmProcInst procInst);

	/**
	 * Variant for a start command. Unlike the task variant, it takes no node id and no instance.
	 */
	void setFormOptions(IbpsProcInstCmd cmd, String defId);

	/** 实例的表单（formModel）、业务数据（boData）与审批意见（attributes）。 */
	Map<String, Object> instFormInfoByInstId(String instId, String userId);
}
