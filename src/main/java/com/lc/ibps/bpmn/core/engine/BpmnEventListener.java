/*
 * Keeps the service's own tables in step with the engine, reacting to engine events inside the
 * engine's command. Instance start binds or creates a BPM_INST row. Task creation writes the task
 * row, its candidates, a pending approval record and a flow record, and task deletion removes the
 * task rows. Instance end moves the instance to BPM_INST_HIS. Sign nodes get their user list as
 * variables when the activity starts, and candidate and agent resolution read the current command
 * from BpmnContextUtil.
 */
package com.lc.ibps.bpmn.core.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.activiti.engine.delegate.event.ActivitiActivityEvent;
import org.activiti.engine.delegate.event.ActivitiEntityEvent;
import org.activiti.engine.delegate.event.ActivitiEvent;
import org.activiti.engine.delegate.event.ActivitiEventListener;
import org.activiti.engine.impl.context.Context;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.impl.persistence.entity.TaskEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.constant.TaskType;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.SignNodeDefine;
import com.lc.ibps.bpmn.api.model.vo.QualifiedExecutor;
import com.lc.ibps.bpmn.api.service.BpmIdentityService;
import com.lc.ibps.bpmn.model.DefaultBpmIdentity;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovePo;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmExecPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskChangeAssignPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskChangePo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmAgentRepository;
import com.lc.ibps.bpmn.repository.BpmApproveRepository;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.repository.BpmExecRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskChangeAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskChangeRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.PartyUtil;

/**
 * 让本服务的表与引擎同步：引擎建了任务，就有它的待办（BPM_TASK）、候选人（BPM_TASK_ASSIGN）、待审批记录与流转记录；
 * 任务完成或删除，待办随之删除；实例结束，从 BPM_INST 移到 BPM_INST_HIS。由外部子流程启动的实例也建一条实例。
 * 任务的候选人为本次命令为该节点指定的人（传递变量 bpm_node_users_），否则为节点设置的人员；有代理的用户由代理人代替。
 */
@Component
public class BpmnEventListener implements ActivitiEventListener {

	@Resource
	private JdbcTemplate jdbcTemplate;
	@Resource
	private BpmInstRepository bpmInstRepository;
	@Resource
	private BpmTaskRepository bpmTaskRepository;
	@Resource
	private BpmTaskAssignRepository bpmTaskAssignRepository;
	@Resource
	private BpmApproveRepository bpmApproveRepository;
	@Resource
	private BpmDefineRepository bpmDefineRepository;
	@Resource
	private BpmIdentityService bpmIdentityService;
	@Resource
	private BpmIdentityExtractService bpmIdentityExtractService;
	@Resource
	private BpmExecRepository bpmExecRepository;
	@Resource
	private IBpmDefineReader bpmDefineReader;
	@Resource
	private BpmAgentRepository bpmAgentRepository;
	@Resource
	private BpmTaskChangeRepository bpmTaskChangeRepository;
	@Resource
	private BpmTaskChangeAssignRepository bpmTaskChangeAssignRepository;

	/**
	 * Non-entity events have a null entity. Each case casts to the entity type the engine sends
	 * with that event type.
	 */
	@Override
	public void onEvent(ActivitiEvent event) {
		Object entity = event instanceof ActivitiEntityEvent ? ((ActivitiEntityEvent) event).getEntity() : null;
		switch (event.getType()) {
		case PROCESS_STARTED:
			instance((ExecutionEntity) entity);
			break;
		case ACTIVITY_STARTED:
			signStarted((ActivitiActivityEvent) event);
			break;
		case TASK_CREATED:
			taskCreated((TaskEntity) entity);
			break;
		// Deletions of other entity kinds are ignored; only tasks have rows here.
		case ENTITY_DELETED:
			if (entity instanceof TaskEntity) {
				taskDeleted((TaskEntity) entity);
			}
			break;
		case PROCESS_COMPLETED:
		case PROCESS_CANCELLED:
			processEnded(event.getProcessInstanceId());
			break;
		default:
		}
	}

	/**
	 * Returning true makes an exception in this listener fail the engine command, so engine state
	 * and these tables roll back together.
	 */
	@Override
	public boolean isFailOnException() {
		return true;
	}

	/** 引擎实例对应的本服务实例：按引擎实例 id，否则按业务主键（即实例 id），否则为外部子流程新建一条。 */
	private BpmInstPo instance(ExecutionEntity processInstance) {
		// Lookup order: engine instance id, then the business key taken as the service instance
		// id. For an instance started from another instance (a super execution), a new row is
		// derived from the parent. Returns null when none of these applies.
		BpmInstPo inst = bpmInstRepository.getByBpmnInstId(processInstance.getId());
		if (inst == null && processInstance.getBusinessKey() != null) {
			inst = bpmInstRepository.get(processInstance.getBusinessKey());
		}
		if (inst == null && processInstance.getSuperExecution() != null) {
			// Recurses to the parent engine instance, so each level of nested sub-processes gets
			// its row before its child.
			BpmInstPo parent = instance(processInstance.getSuperExecution().getProcessInstance());
			// The definition is found by its engine definition id. The subject joins the
			// definition name and the parent subject, e.g. "Review-Leave request".
			BpmDefinePo def = bpmDefineRepository.findByKey("BPMN_DEF_ID_", processInstance.getProcessDefinitionId()).get(0);
			inst = new BpmInstPo();
			inst.setSubject(def.getName() + "-" + parent.getSubject());
			inst.setProcDefId(def.getId());
			inst.setProcDefKey(def.getDefKey());
			inst.setProcDefName(def.getName());
			inst.setBpmnDefId(def.getBpmnDefId());
			inst.setTypeId(def.getTypeId());
			inst.setBizKey(parent.getBizKey());
			inst.setParentInstId(parent.getId());
			inst.setStatus(ProcInstStatus.STATUS_RUNNING.getKey());
			inst.setCreateBy(parent.getCreateBy());
			inst.setCreateTime(new Date());
			bpmInstRepository.newInstance(inst).save();
		}
		// Binds the engine id on first sight, e.g. when the row was found by business key, so
		// later lookups hit the first branch.
		if (inst != null && !processInstance.getId().equals(inst.getBpmnInstId())) {
			inst.setBpmnInstId(processInstance.getId());
			bpmInstRepository.update(inst);
		}
		return inst;
	}

	private void taskCreated(TaskEntity entity) {
		BpmInstPo inst = instance(entity.getProcessInstance());
		BpmTaskPo task = new BpmTaskPo();
		task.setId(entity.getId());
		task.setTaskId(entity.getId());
		task.setName(entity.getName());
		task.setSubject(inst.getSubject());
		task.setProcInstId(inst.getId());
		task.setProcDefId(inst.getProcDefId());
		task.setProcDefKey(inst.getProcDefKey());
		task.setProcDefName(inst.getProcDefName());
		task.setNodeId(entity.getTaskDefinitionKey());
		task.setBpmnInstId(entity.getProcessInstanceId());
		task.setBpmnDefId(entity.getProcessDefinitionId());
		task.setExecutionId(entity.getExecutionId());
		task.setAssigneeId(entity.getAssignee());
		// Owner starts equal to the assignee; agents() may later change owner, assignee and task
		// type.
		task.setOwnerId(entity.getAssignee());
		task.setSuspendState("1");
		task.setTaskType("normal");
		task.setTypeId(inst.getTypeId());
		task.setCreateTime(new Date());
		// Created before candidates are resolved, because agents() updates this same row when it
		// substitutes an agent.
		bpmTaskRepository.create(task);

		List<QualifiedExecutor> executors = new ArrayList<QualifiedExecutor>();
		IBpmNodeDefine node = bpmDefineReader.getNode(inst.getProcDefId(), task.getNodeId());
		// Each identity left after agent substitution becomes a BPM_TASK_ASSIGN row and an entry
		// in the approval record's executor JSON. Employee names come from PartyUtil; other types
		// keep the name they carry.
		for (BpmIdentity identity : agents(task, candidates(inst, task), entity)) {
			BpmTaskAssignPo assign = new BpmTaskAssignPo();
			assign.setTaskId(task.getId());
			assign.setProcInstId(inst.getId());
			assign.setType(identity.getType());
			assign.setExecutor(identity.getId());
			assign.setExecutorName("employee".equals(identity.getType()) ? PartyUtil.getFullname(identity.getId()) : identity.getName());
			bpmTaskAssignRepository.newInstance(assign).save();
			executors.add(new QualifiedExecutor(assign.getType(), assign.getExecutor(), assign.getExecutorName()));
		}

		BpmApprovePo approve = new BpmApprovePo();
		approve.setProcDefId(inst.getProcDefId());
		approve.setProcDefKey(inst.getProcDefKey());
		approve.setProcInstId(inst.getId());
		approve.setSubject(inst.getSubject());
		approve.setTaskId(task.getId());
		approve.setTaskKey(task.getNodeId());
		approve.setTaskName(task.getName());
		approve.setStatus("pending");
		approve.setExecutors(JacksonUtil.toJsonString(executors));
		approve.setCreateTime(task.getCreateTime());
		// For sign nodes the batch is the parent execution id, so all instances of one sign round
		// share a batch; other nodes get none.
		approve.setBatch(node instanceof SignNodeDefine ? entity.getExecution().getParentId() : null);
		bpmApproveRepository.newInstance(approve).save();

		BpmExecPo exec = new BpmExecPo();
		exec.setProcInstId(inst.getId());
		exec.setTaskId(task.getId());
		exec.setNodeId(task.getNodeId());
		ActionCmd cmd = BpmnContextUtil.getActionCmd();
		// The previous node comes from the current command's transit variables. With no command in
		// context it stays null.
		exec.setPreNodeId(cmd == null ? null : (String) cmd.getTransitVars().get("preNodeId_"));
		exec.setCreateTime(task.getCreateTime());
		bpmExecRepository.newInstance(exec).save();
		// Refreshed last, so the new task's node is included in the instance's current nodes.
		updateCurNode(inst.getId());
	}

	/**
	 * 会签节点开始：它的执行人（命令中为该节点指定的，否则节点设置的，展开为用户）作为流程变量 signUsers，
	 * 每人一个任务（会签节点的 BPMN 以 signUsers 为多实例集合、signUser 为处理人、${signDone} 为完成条件）。
	 */
	private void signStarted(ActivitiActivityEvent event) {
		// The event carries only ids, so the execution is loaded through the engine's current
		// command context.
		ExecutionEntity execution = Context.getCommandContext().getExecutionEntityManager().findExecutionById(event.getExecutionId());
		BpmInstPo inst = execution == null ? null : instance(execution.getProcessInstance());
		IBpmNodeDefine node = inst == null ? null : bpmDefineReader.getNode(inst.getProcDefId(), event.getActivityId());
		// Returns for non-sign nodes and for executions that already carry a local signUser (as
		// BpmAddSignCmd sets). A missing execution or instance also returns here, because node
		// stays null.
		if (!(node instanceof SignNodeDefine) || execution.getVariableLocal("signUser") != null) {
			return;
		}
		List<String> users = new ArrayList<String>();
		// Identities are expanded to users, and only each user's "id" is kept, in the order
		// returned.
		for (Map<String, String> user : bpmIdentityExtractService.extractUser(nodeUsers(inst, node.getNodeId()))) {
			users.add(user.get("id"));
		}
		// Uses setVariable rather than setVariableLocal. signDone starts false and serves as the
		// completion condition the sign node's BPMN evaluates.
		execution.setVariable("signUsers", users);
		execution.setVariable("signDone", false);
	}

	/** 有处理人（如会签）时只有他，否则为命令中为该节点指定的人，再否则为节点设置的人员。 */
	private List<BpmIdentity> candidates(BpmInstPo inst, BpmTaskPo task) {
		// A set assignee means the task belongs to one user (a sign instance), so the command and
		// the node settings are not consulted.
		if (StringUtil.isNotEmpty(task.getAssigneeId())) {
			DefaultBpmIdentity identity = new DefaultBpmIdentity();
			identity.setId(task.getAssigneeId());
			identity.setType("employee");
			return Collections.singletonList(identity);
		}
		return nodeUsers(inst, task.getNodeId());
	}

	/**
	 * 候选用户（或会签的处理人）有启用的代理（对该流程、在有效期内、条件成立）时，由代理人代替他：任务类型为 agent，所有人为委托人，
	 * 并记一条 assignee 类型、进行中的任务变更，代理人在自己的列表中看到它。
	 */
	private List<BpmIdentity> agents(BpmTaskPo task, List<BpmIdentity> candidates, TaskEntity entity) {
		List<BpmIdentity> result = new ArrayList<BpmIdentity>();
		for (BpmIdentity identity : candidates) {
			// Only employee identities are checked for an agent. The repository receives a
			// predicate that evaluates each agent condition as an engine expression against this
			// task; only a Boolean true counts.
			String agenter = !"employee".equals(identity.getType()) ? null : bpmAgentRepository.getAgenter(identity.getId(), task.getProcDefKey(),
					condition -> Boolean.TRUE.equals(Context.getProcessEngineConfiguration().getExpressionManager().createExpression(condition).getValue(entity)));
			if (agenter == null) {
				result.add(identity);
				continue;
			}
			DefaultBpmIdentity agent = new DefaultBpmIdentity();
			agent.setId(agenter);
			agent.setType("employee");
			result.add(agent);
			task.setTaskType(TaskType.AGENT.getKey());
			task.setOwnerId(identity.getId());
			// The assignee is swapped only when the delegating user was the assignee; a
			// candidate-only task keeps its assignee. With several delegating candidates, each
			// overwrites the owner, so the last one wins.
			task.setAssigneeId(identity.getId().equals(task.getAssigneeId()) ? agenter : task.getAssigneeId());
			bpmTaskRepository.update(task);
			// A running assignee-type change plus its assign row lets the agent see the task;
			// taskDeleted later marks it finished.
			BpmTaskChangePo change = new BpmTaskChangePo();
			change.setTaskId(task.getId());
			change.setTaskName(task.getName());
			change.setTaskSubject(task.getSubject());
			change.setProcInstId(task.getProcInstId());
			change.setNodeId(task.getNodeId());
			change.setChangeType("assignee");
			change.setOwnerId(identity.getId());
			change.setStatus("running");
			change.setCreateBy(identity.getId());
			change.setCreateTime(task.getCreateTime());
			bpmTaskChangeRepository.newInstance(change).save();
			BpmTaskChangeAssignPo assign = new BpmTaskChangeAssignPo();
			assign.setTaskChangeId(change.getId());
			assign.setType("employee");
			assign.setExecutor(agenter);
			bpmTaskChangeAssignRepository.newInstance(assign).save();
		}
		return result;
	}

	/** 本次命令为节点指定的执行人，否则节点设置的人员。 */
	@SuppressWarnings("unchecked")
	private List<BpmIdentity> nodeUsers(BpmInstPo inst, String nodeId) {
		ActionCmd cmd = BpmnContextUtil.getActionCmd();
		Object specified = cmd == null ? null : cmd.getTransitVars().get("bpm_node_users_");
		// Used only when the transit variable is a map with a non-null entry for this node. An
		// empty list there still wins and yields no candidates.
		if (specified instanceof Map && ((Map<String, List<BpmIdentity>>) specified).get(nodeId) != null) {
			return ((Map<String, List<BpmIdentity>>) specified).get(nodeId);
		}
		// Falls back to the identities configured on the node for this instance.
		return bpmIdentityService.getByNode(inst.getId(), nodeId, false);
	}

	private void taskDeleted(TaskEntity entity) {
		// Engine tasks without a row here are ignored.
		BpmTaskPo task = bpmTaskRepository.get(entity.getId());
		if (task != null) {
			// Pending approvals become skip and running changes become finish, both stamped with
			// the current time, before the rows are deleted. Approvals already decided keep their
			// status.
			jdbcTemplate.update("UPDATE BPM_APPROVE SET STATUS_ = 'skip', COMPLETE_TIME_ = ? WHERE TASK_ID_ = ? AND STATUS_ = 'pending'", new Date(), task.getId());
			jdbcTemplate.update("UPDATE BPM_TASK_CHANGE SET STATUS_ = 'finish', COMPLETE_TIME_ = ? WHERE TASK_ID_ = ? AND STATUS_ = 'running'", new Date(), task.getId());
			bpmTaskRepository.delete(task.getId());
			bpmTaskAssignRepository.deleteByKey("TASK_ID_", task.getId());
			updateCurNode(task.getProcInstId());
		}
	}

	/** 实例的当前节点：其待办所在的节点。 */
	private void updateCurNode(String instId) {
		// Example: tasks on UserTask1 and UserTask2 give "UserTask1,UserTask2", in an order the
		// database chooses. With no tasks left, the column becomes an empty string.
		List<String> nodes = jdbcTemplate.queryForList("SELECT DISTINCT NODE_ID_ FROM BPM_TASK WHERE PROC_INST_ID_ = ?", String.class, instId);
		jdbcTemplate.update("UPDATE BPM_INST SET CUR_NODE_ = ? WHERE ID_ = ?", String.join(",", nodes), instId);
	}

	/** 实例结束：移入历史；人工终止的保留其状态，其他为 end。 */
	private void processEnded(String bpmnInstId) {
		// Engine instances with no service row are ignored.
		BpmInstPo inst = bpmInstRepository.getByBpmnInstId(bpmnInstId);
		if (inst == null) {
			return;
		}
		// Assignments are deleted before tasks. The history copy uses SELECT *, so BPM_INST_HIS
		// must have BPM_INST's columns in the same order.
		jdbcTemplate.update("DELETE FROM BPM_TASK_ASSIGN WHERE PROC_INST_ID_ = ?", inst.getId());
		jdbcTemplate.update("DELETE FROM BPM_TASK WHERE PROC_INST_ID_ = ?", inst.getId());
		jdbcTemplate.update("INSERT INTO BPM_INST_HIS SELECT * FROM BPM_INST WHERE ID_ = ?", inst.getId());
		jdbcTemplate.update("UPDATE BPM_INST_HIS SET STATUS_ = ?, CUR_NODE_ = NULL, END_TIME_ = ? WHERE ID_ = ?",
				ProcInstStatus.STATUS_MANUAL_END.getKey().equals(inst.getStatus()) ? inst.getStatus() : ProcInstStatus.STATUS_END.getKey(), new Date(), inst.getId());
		bpmInstRepository.delete(inst.getId());
	}
}
