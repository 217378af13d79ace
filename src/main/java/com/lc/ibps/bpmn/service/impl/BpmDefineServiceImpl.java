/*
 * Reads process definitions and their variable declarations, and changes definition state both in
 * the Activiti engine and in the application's own tables. cleanData removes a definition's
 * instances from the engine, then from the BPM tables. Suspend and recover switch the engine
 * definition, then update BPM_DEFINE and, when cascading, BPM_INST and BPM_TASK. Unknown
 * definitions are rejected before any change, and the write methods run in a transaction. Batch
 * variants split a comma-separated id list and call the single-definition method for each id.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.activiti.engine.HistoryService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.runtime.ProcessInstance;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.define.IBpmDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;
import com.lc.ibps.bpmn.api.service.BpmDefineService;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;

@Service
public class BpmDefineServiceImpl implements BpmDefineService {

	@Resource
	private BpmDefineRepository bpmDefineRepository;
	@Resource
	private RepositoryService repositoryService;
	@Resource
	private RuntimeService runtimeService;
	@Resource
	private HistoryService historyService;
	@Resource
	private JdbcTemplate jdbcTemplate;
	@Resource
	private IBpmDefineReader bpmDefineReader;

	@Override
	public IBpmDefine getBpmDefinitionByDefId(String defId) {
		return bpmDefineRepository.get(defId);
	}

	@Override
	public IBpmDefine getBpmDefinitionByDefKey(String defKey) {
		return bpmDefineRepository.getByDefKey(defKey);
	}

	@Override
	public IBpmDefine getBpmDefinitionByDefKey(String defKey, boolean withXml) {
		// withXml does not change the lookup; the same getByDefKey result is returned.
		return bpmDefineRepository.getByDefKey(defKey);
	}

	@Override
	public List<IBpmVariableDefine> getVariableDefs(String defId) {
		IBpmProcDefine<BpmProcExtendDefine> procDefine = bpmDefineReader.getBpmProcDefine(defId);
		// Returns a new mutable list on each call, empty for an unknown definition.
		return procDefine == null ? new ArrayList<IBpmVariableDefine>() : new ArrayList<IBpmVariableDefine>(procDefine.getBpmProcExtendDefine().getVariables());
	}

	@Override
	public List<IBpmVariableDefine> getVariableDefs(String procDefId, String nodeId) {
		// nodeId is not used; every variable of the definition is returned.
		return getVariableDefs(procDefId);
	}

	@Override
	@Transactional
	public void cleanData(String defId) {
		BpmDefinePo po = bpmDefineRepository.get(defId);
		if (po == null) {
			// An unknown id throws before anything is deleted.
			throw new BaseException("流程定义不存在：" + defId);
		}
		// Engine data is removed only when an engine definition id is stored; without one the
		// method goes straight to the table cleanup.
		if (StringUtil.isNotEmpty(po.getBpmnDefId())) {
			for (ProcessInstance inst : runtimeService.createProcessInstanceQuery().processDefinitionId(po.getBpmnDefId()).list()) {
				// Running instances go first; the history loop that follows removes historic
				// records, including those of the instances just deleted.
				runtimeService.deleteProcessInstance(inst.getId(), "cleanData");
			}
			for (HistoricProcessInstance inst : historyService.createHistoricProcessInstanceQuery().processDefinitionId(po.getBpmnDefId()).list()) {
				historyService.deleteHistoricProcessInstance(inst.getId());
			}
		}
		for (String table : new String[] { "BPM_TASK_ASSIGN", "BPM_APPROVE" }) {
			// Tables keyed by instance id are emptied before the instance tables, because their
			// subquery finds instance ids through BPM_INST and BPM_INST_HIS; in the other order
			// their rows would be left behind.
			jdbcTemplate.update("DELETE FROM " + table + " WHERE PROC_INST_ID_ IN (SELECT ID_ FROM BPM_INST WHERE PROC_DEF_ID_ = ?"
					+ " UNION SELECT ID_ FROM BPM_INST_HIS WHERE PROC_DEF_ID_ = ?)", defId, defId);
		}
		for (String table : new String[] { "BPM_TASK", "BPM_INST", "BPM_INST_HIS" }) {
			// Tables that carry PROC_DEF_ID_ are cleared last.
			jdbcTemplate.update("DELETE FROM " + table + " WHERE PROC_DEF_ID_ = ?", defId);
		}
	}

	@Override
	@Transactional
	public void suspendProcDefById(String defId, Boolean cascade, String tenantId) {
		BpmDefinePo po = deployed(defId);
		// Boolean.TRUE.equals treats a null cascade as false. tenantId is not used, and the null
		// date makes Activiti suspend at once.
		repositoryService.suspendProcessDefinitionById(po.getBpmnDefId(), Boolean.TRUE.equals(cascade), null);
		// The definition becomes 'suspend'; with cascade, running instances become 'suspend' and
		// tasks get suspend state 2.
		setStatus(po, "suspend", Boolean.TRUE.equals(cascade), "running", "suspend", "2");
	}

	@Override
	@Transactional
	public void recoverProcDefById(String defId, Boolean cascade, String tenantId) {
		BpmDefinePo po = deployed(defId);
		repositoryService.activateProcessDefinitionById(po.getBpmnDefId(), Boolean.TRUE.equals(cascade), null);
		// Mirrors suspend: the definition becomes 'deploy', suspended instances go back to
		// 'running', and tasks get state 1.
		setStatus(po, "deploy", Boolean.TRUE.equals(cascade), "suspend", "running", "1");
	}

	@Override
	@Transactional
	public void batchSuspendProcDefById(String defIds, Boolean cascade, String tenantId) {
		// Each id is trimmed, so 'a, b' works; the loop stops at the first id that throws.
		for (String defId : StringUtil.split(defIds, ",")) {
			suspendProcDefById(defId.trim(), cascade, tenantId);
		}
	}

	@Override
	@Transactional
	public void batchRecoverProcDefById(String defIds, Boolean cascade, String tenantId) {
		for (String defId : StringUtil.split(defIds, ",")) {
			recoverProcDefById(defId.trim(), cascade, tenantId);
		}
	}

	/** 定义的状态；cascade 时实例由 from 状态改为 to 状态，其任务的挂起状态改为 taskState（1 激活、2 挂起）。 */
	private void setStatus(BpmDefinePo po, String status, boolean cascade, String from, String to, String taskState) {
		// The definition status is always written; the instance and task updates happen only with
		// cascade.
		jdbcTemplate.update("UPDATE BPM_DEFINE SET STATUS_ = ? WHERE ID_ = ?", status, po.getId());
		if (cascade) {
			// Only instances currently in the from status change, so instances in any other status
			// are left as they are.
			jdbcTemplate.update("UPDATE BPM_INST SET STATUS_ = ? WHERE PROC_DEF_ID_ = ? AND STATUS_ = ?", to, po.getId(), from);
			// Every task of the definition gets taskState, whatever its current state.
			jdbcTemplate.update("UPDATE BPM_TASK SET SUSPEND_STATE_ = ? WHERE PROC_DEF_ID_ = ?", taskState, po.getId());
		}
	}

	private BpmDefinePo deployed(String defId) {
		BpmDefinePo po = bpmDefineRepository.get(defId);
		// Both an unknown id and a definition without an engine id are rejected, since the engine
		// calls need that id.
		if (po == null || StringUtil.isEmpty(po.getBpmnDefId())) {
			throw new BaseException("流程定义不存在或未发布：" + defId);
		}
		return po;
	}
}
