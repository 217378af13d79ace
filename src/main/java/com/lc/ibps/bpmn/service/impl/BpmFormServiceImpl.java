/*
 * Builds the form model for a process node, falling back to the definition's global form, and
 * places it on process commands as the transit variable "form". The node lookup falls back to the
 * global lookup when the node is missing or has no form. The global lookup throws when the
 * definition is unknown. Instance details for a form come from the running instance, or from its
 * history record once the running one is gone, through instance().
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.form.IFormModel;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.api.service.BpmApprovalService;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmFormService;
import com.lc.ibps.bpmn.cmd.AbstractActionCmd;
import com.lc.ibps.bpmn.cmd.IbpsProcInstCmd;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.model.DefaultFormModel;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.model.define.DefaultExtForm;
import com.lc.ibps.bpmn.model.define.DefaultBpmNodeDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;

@Service
public class BpmFormServiceImpl implements BpmFormService {

	@Resource
	private IBpmDefineReader bpmDefineReader;
	@Resource
	private BpmInstRepository bpmInstRepository;
	@Resource
	private BpmApprovalService bpmApprovalService;
	@Resource
	private BpmBoService bpmBoService;

	@Override
	public IFormModel getByDefId(String defId, String nodeId, IBpmProcInst procInst) {
		// The cast assumes the reader returns a DefaultBpmNodeDefine for any node it finds; a null
		// node passes through to the check below.
		DefaultBpmNodeDefine node = (DefaultBpmNodeDefine) bpmDefineReader.getNode(defId, nodeId);
		// The model's formSource records where the form came from: "node" for a node form,
		// "global" for the fallback. Only the instance id is handed on to the fallback.
		return node != null && node.getForm() != null ? model(node.getForm(), "node") : getByDefId(defId, procInst == null ? null : procInst.getId());
	}

	@Override
	public IFormModel getByDefId(String defId, String procInstId) {
		IBpmProcDefine<BpmProcExtendDefine> procDefine = bpmDefineReader.getBpmProcDefine(defId);
		if (procDefine == null) {
			throw new BaseException("流程定义不存在：" + defId);
		}
		IExtForm form = procDefine.getBpmProcExtendDefine().getGlobalForm();
		// Substituting an empty DefaultExtForm keeps model() free of null checks. A definition
		// without a global form therefore still yields a model tagged "global", holding whatever
		// type and value an empty form reports.
		return model(form == null ? new DefaultExtForm() : form, "global");
	}

	/**
	 * Copies the form's type and value into both the model's own fields and its formData map under
	 * "type" and "key", so callers reading either place see the same values.
	 */
	private static IFormModel model(IExtForm form, String source) {
		DefaultFormModel model = new DefaultFormModel();
		model.setType(form.getType());
		model.setKey(form.getFormValue());
		model.setFormSource(source);
		Map<String, Object> formData = new HashMap<String, Object>();
		formData.put("type", form.getType());
		formData.put("key", form.getFormValue());
		model.setFormData(formData);
		return model;
	}

	@Override
	public Map<String, Object> getFormOpinion(String defId, String procInstId, String userId) {
		Map<String, Object> attributes = new HashMap<String, Object>();
		// The history from the approval service for this instance and user is passed through
		// setAuditorInfo with false; opinionList is the only attribute returned.
		attributes.put("opinionList", bpmApprovalService.setAuditorInfo(bpmApprovalService.findApprovalHisIgnoreFirstSkip(procInstId, userId), false));
		return attributes;
	}

	@Override
	public void getFormInstData(String defId, String procInstId, String userId, Map<String, Object> formData, Map<String, Object> attributes) {
		BpmInstPo inst = instance(procInstId);
		// formData is stored even when no instance is found; bizKey, subject and status are added
		// only when a running or history record exists.
		attributes.put("formData", formData);
		if (inst != null) {
			attributes.put("bizKey", inst.getBizKey());
			attributes.put("subject", inst.getSubject());
			attributes.put("status", inst.getStatus());
		}
	}

	@Override
	public void setFormOptions(IbpsTaskFinishCmd cmd, String procDefId, String nodeId, IBpmProcInst procInst) {
		setForm(cmd, getByDefId(procDefId, nodeId, procInst));
	}

	@Override
	public void setFormOptions(IbpsProcInstCmd cmd, String defId) {
		// Start commands always carry the global form, because no node id is known before the
		// instance exists.
		setForm(cmd, getByDefId(defId, (String) null));
	}

	private static void setForm(AbstractActionCmd cmd, IFormModel form) {
		cmd.addTransitVars("form", form);
	}

	@Override
	public Map<String, Object> instFormInfoByInstId(String instId, String userId) {
		// Because the lookup also reads history, finished instances still resolve here.
		BpmInstPo inst = instance(instId);
		if (inst == null) {
			throw new BaseException("流程实例不存在：" + instId);
		}
		Map<String, Object> map = new HashMap<String, Object>();
		IFormModel formModel = getByDefId(inst.getProcDefId(), instId);
		DataObjectModel data = bpmBoService.getDataObjectModelByInst(inst);
		map.put("formModel", formModel);
		// boData is null when the business-object service finds no data model for the instance.
		map.put("boData", data == null ? null : data.getData());
		map.put("instance", inst);
		map.put("attributes", getFormOpinion(inst.getProcDefId(), instId, userId));
		return map;
	}

	/** 运行中的实例，否则历史实例。 */
	private BpmInstPo instance(String procInstId) {
		// The running table is read first; history is queried only when that lookup returns null.
		BpmInstPo inst = bpmInstRepository.get(procInstId);
		return inst != null ? inst : bpmInstRepository.getHistoryById(procInstId);
	}
}
