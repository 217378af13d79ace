/*
 * Starts, drafts, suspends and resumes process instances, keeping the instance, approval,
 * business-relation and task tables in step with the Activiti engine. Starting resolves the
 * definition, writes the instance row, a "start" approval record and a business relation, then
 * starts the engine instance. During that engine call the command is bound in BpmnContextUtil and
 * the authenticated user is set; both are cleared in finally. Drafts use the same instance builder
 * with draft status, and a later start reuses the draft's id and business key. Suspend and resume
 * change the engine instance, the instance status and the instance's tasks together.
 */
package com.lc.ibps.bpmn.service.impl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.activiti.engine.ManagementService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.impl.identity.Authentication;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.cmd.IbpsProcInstCmd;
import com.lc.ibps.bpmn.core.engine.BpmAsyncRunner;
import com.lc.ibps.bpmn.core.engine.BpmJumpCmd;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovePo;
import com.lc.ibps.bpmn.persistence.entity.BpmBusRelPo;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmApproveRepository;
import com.lc.ibps.bpmn.repository.BpmBusRelRepository;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

@Service
public class BpmProcInstServiceImpl implements BpmProcInstService {

	@Resource
	private BpmDefineRepository bpmDefineRepository;
	@Resource
	private BpmInstRepository bpmInstRepository;
	@Resource
	private BpmTaskRepository bpmTaskRepository;
	@Resource
	private BpmApproveRepository bpmApproveRepository;
	@Resource
	private BpmBusRelRepository bpmBusRelRepository;
	@Resource
	private BpmBoService bpmBoService;
	@Resource
	private IBpmDefineReader bpmDefineReader;
	@Resource
	private RuntimeService runtimeService;
	@Resource
	private TaskService taskService;
	@Resource
	private ManagementService managementService;
	@Resource
	private JdbcTemplate jdbcTemplate;
	@Resource
	private BpmAsyncRunner bpmAsyncRunner;

	@Override
	public IBpmProcInst getProcInst(String procInstId) {
		// Reads only the running instance table; unlike startProcInst's return, there is no
		// history fallback.
		return bpmInstRepository.get(procInstId);
	}

	@Override
	public IBpmProcInst getProcInstByBpmnInst(String bpmnInstId) {
		return bpmInstRepository.getByBpmnInstId(bpmnInstId);
	}

	@Override
	@Transactional
	public void suspendProcInst(String bpmnInstId) {
		// The argument is the engine instance id, not the platform id; an unknown or ended
		// instance makes setSuspended throw.
		setSuspended(bpmInstRepository.getByBpmnInstId(bpmnInstId), true);
	}

	@Override
	@Transactional
	public void recoverProcInst(String bpmnInstId) {
		setSuspended(bpmInstRepository.getByBpmnInstId(bpmnInstId), false);
	}

	@Override
	@Transactional
	public void batchSuspendProcInst(String taskIds) {
		// Task ids are comma separated and trimmed in task(). Any unknown id throws and stops the
		// rest of the batch.
		for (String taskId : StringUtil.split(taskIds, ",")) {
			suspendProcInst(task(taskId).getBpmnInstId());
		}
	}

	@Override
	@Transactional
	public void batchRecoverProcInst(String taskIds) {
		for (String taskId : StringUtil.split(taskIds, ",")) {
			recoverProcInst(task(taskId).getBpmnInstId());
		}
	}

	private BpmTaskPo task(String taskId) {
		BpmTaskPo task = bpmTaskRepository.get(taskId.trim());
		if (task == null) {
			throw new BaseException("任务不存在：" + taskId);
		}
		return task;
	}

	/** 挂起或恢复实例：引擎中的实例、实例状态与其任务的挂起状态（1 激活、2 挂起）。 */
	private void setSuspended(BpmInstPo inst, boolean suspend) {
		if (inst == null) {
			throw new BaseException("流程实例不存在或已结束");
		}
		if (suspend) {
			// The engine state changes first; the two SQL updates below then mirror it in the
			// platform tables.
			runtimeService.suspendProcessInstanceById(inst.getBpmnInstId());
		} else {
			runtimeService.activateProcessInstanceById(inst.getBpmnInstId());
		}
		jdbcTemplate.update("UPDATE BPM_INST SET STATUS_ = ? WHERE ID_ = ?", suspend ? ProcInstStatus.STATUS_SUSPEND.getKey() : ProcInstStatus.STATUS_RUNNING.getKey(),
				inst.getId());
		// Every task row of the instance gets the same suspend state, matched by the platform
		// instance id rather than the engine one.
		jdbcTemplate.update("UPDATE BPM_TASK SET SUSPEND_STATE_ = ? WHERE PROC_INST_ID_ = ?", suspend ? "2" : "1", inst.getId());
	}

	@Override
	@Transactional
	public IBpmProcInst saveDraft(IbpsProcInstCmd cmd) {
		BpmDefinePo def = define(cmd);
		// The draft is saved with draft status and no engine instance; startProcInst can later
		// take it over through the same instance id.
		BpmInstPo inst = instance(cmd, def, ProcInstStatus.STATUS_DRAFT);
		bpmInstRepository.newInstance(inst).save();
		return inst;
	}

	@Override
	@Transactional
	public IBpmProcInst startProcInst(IbpsProcInstCmd cmd) {
		BpmDefinePo def = define(cmd);
		// An empty engine definition id or a definition status of "suspend" blocks starting before
		// anything is written.
		if (StringUtil.isEmpty(def.getBpmnDefId()) || "suspend".equals(def.getStatus())) {
			throw new BaseException("流程定义未发布或已挂起：" + def.getDefKey());
		}
		BpmInstPo inst = instance(cmd, def, ProcInstStatus.STATUS_RUNNING);
		bpmInstRepository.newInstance(inst).save();

		// The start record is created and completed at the same instant under the start event's
		// node id, so it reads as an already finished step.
		BpmApprovePo start = new BpmApprovePo();
		start.setProcDefId(def.getId());
		start.setProcDefKey(def.getDefKey());
		start.setProcInstId(inst.getId());
		start.setSubject(inst.getSubject());
		start.setTaskKey(bpmDefineReader.getStartEvent(def.getId()).getNodeId());
		start.setTaskName("发起");
		start.setAuditor(cmd.getCurUser());
		start.setAuditorName(cmd.getCurUserName());
		start.setStatus("start");
		start.setCreateTime(new Date());
		start.setCompleteTime(start.getCreateTime());
		bpmApproveRepository.newInstance(start).save();

		// Links the instance to the definition's business-object code and the instance's business
		// key.
		BpmBusRelPo rel = new BpmBusRelPo();
		rel.setProcInstId(inst.getId());
		rel.setBoCode(def.getBoCode());
		rel.setBusinesskey(inst.getBizKey());
		bpmBusRelRepository.newInstance(rel).save();

		// Variable precedence: the command's variables are copied first, business-object variables
		// then overwrite any of the same name, and startUser is always set last.
		Map<String, Object> variables = new HashMap<String, Object>(cmd.getVariables());
		variables.putAll(bpmBoService.boVariables(def.getId(), inst.getBizKey()));
		variables.put("startUser", cmd.getCurUser());
		// The command carries the platform instance id, and the start node as preNodeId_, before
		// it is bound in BpmnContextUtil for the engine call.
		cmd.setInstId(inst.getId());
		cmd.addTransitVars("preNodeId_", start.getTaskKey());
		BpmnContextUtil.setActionCmd(cmd);
		Authentication.setAuthenticatedUserId(cmd.getCurUser());
		try {
			// The platform instance id is passed as the engine's business key, which ties the
			// engine instance to the BPM_INST row.
			runtimeService.startProcessInstanceById(def.getBpmnDefId(), inst.getId(), variables);
			// Skipping runs inside the same try, so the bound command and authenticated user still
			// apply to the jumps or completions it makes.
			if (bpmDefineReader.getBpmProcDefine(def.getId()).getBpmProcExtendDefine().getExtendAttributes().isSkipFirstNode()) {
				skipFirstNode(inst.getId(), cmd);
			}
		} finally {
			// Runs even when start or skip throws, so the thread-bound user and command never
			// outlive this call.
			Authentication.setAuthenticatedUserId(null);
			BpmnContextUtil.removeActionCmd();
		}
		// 启动时就结束了的实例已在历史中
		BpmInstPo started = bpmInstRepository.get(inst.getId());
		return started != null ? started : bpmInstRepository.getHistoryById(inst.getId());
	}

	/**
	 * 跳过第一个节点：它的任务不经处理即结束（审批记录为 skip，审批历史中不显示），实例去往命令指定的节点，
	 * 没有指定时沿流程往下走；下一节点的执行人为命令中为它指定的人。
	 */
	private void skipFirstNode(String instId, IbpsProcInstCmd cmd) {
		// Loops over every task the start created for the instance. Each task's node is set as
		// preNodeId_ before it is moved, so with several tasks the last one handled wins. With a
		// destination every task jumps there; otherwise each is completed with no extra variables.
		for (BpmTaskPo task : bpmTaskRepository.findByKey("PROC_INST_ID_", instId)) {
			cmd.addTransitVars("preNodeId_", task.getNodeId());
			if (StringUtil.isNotEmpty(cmd.getDestination())) {
				managementService.executeCommand(new BpmJumpCmd(task.getId(), cmd.getDestination()));
			} else {
				taskService.complete(task.getId());
			}
		}
	}

	@Override
	public void startProcInstAsync(IbpsProcInstCmd cmd) {
		// Passes the command and a callback to BpmAsyncRunner; when and on which thread
		// startProcInst runs is up to the runner.
		bpmAsyncRunner.run(cmd, () -> startProcInst(cmd));
	}

	/** 由 procDefId 或 flowKey（主版本）确定的流程定义。 */
	private BpmDefinePo define(IbpsProcInstCmd cmd) {
		// procDefId takes precedence over flowKey when both are set; the error message names
		// whichever one was used.
		BpmDefinePo def = StringUtil.isNotEmpty(cmd.getProcDefId()) ? bpmDefineRepository.get(cmd.getProcDefId()) : bpmDefineRepository.getByDefKey(cmd.getFlowKey());
		if (def == null) {
			throw new BaseException("流程定义不存在：" + (StringUtil.isNotEmpty(cmd.getProcDefId()) ? cmd.getProcDefId() : cmd.getFlowKey()));
		}
		return def;
	}

	/** 新的实例，或命令所指的草稿（沿用其业务主键）；业务数据随之保存。 */
	private BpmInstPo instance(IbpsProcInstCmd cmd, BpmDefinePo def, ProcInstStatus status) {
		// A command instance id that points to a non-draft instance is refused, so a started
		// instance cannot be started again. An id that matches nothing creates a new instance with
		// that id.
		BpmInstPo inst = StringUtil.isEmpty(cmd.getInstId()) ? null : bpmInstRepository.get(cmd.getInstId());
		if (inst != null && !ProcInstStatus.STATUS_DRAFT.getKey().equals(inst.getStatus())) {
			throw new BaseException("流程实例已启动：" + inst.getId());
		}
		if (inst == null) {
			inst = new BpmInstPo();
			// Example: with empty instId and businessKey, both get fresh unique ids. A reused
			// draft keeps its id, business key, creator and creation time.
			inst.setId(StringUtil.isEmpty(cmd.getInstId()) ? UniqueIdUtil.getId() : cmd.getInstId());
			inst.setBizKey(StringUtil.isEmpty(cmd.getBusinessKey()) ? UniqueIdUtil.getId() : cmd.getBusinessKey());
			inst.setCreateBy(cmd.getCurUser());
			inst.setCreateTime(new Date());
		}
		// The subject is rebuilt on every save from the definition name, the user's name and the
		// current time to the minute, joined by hyphens.
		inst.setSubject(def.getName() + "-" + cmd.getCurUserName() + "-" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		inst.setProcDefId(def.getId());
		inst.setProcDefKey(def.getDefKey());
		inst.setProcDefName(def.getName());
		inst.setBpmnDefId(def.getBpmnDefId());
		inst.setTypeId(def.getTypeId());
		inst.setDataMode(cmd.getDataMode());
		inst.setStatus(status.getKey());
		inst.setUpdateBy(cmd.getCurUser());
		inst.setUpdateTime(new Date());
		// Business data is stored under the definition id and business key before the caller saves
		// the instance row.
		if (StringUtil.isNotEmpty(cmd.getBusData())) {
			bpmBoService.save(def.getId(), inst.getBizKey(), cmd.getBusData());
		}
		return inst;
	}
}
