/*
 * Each finish runs in one transaction. It checks the task, saves business data, and then, for
 * votes and back actions, closes the pending approval record and either jumps to a destination or
 * completes the engine task. The command and authenticated user are bound to the thread around the
 * engine work and cleared in finally. Batch finishing builds a separate command per task id so
 * that transit variables added for one task do not reach the next. The async variants hand the
 * work to BpmAsyncRunner.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.activiti.engine.ManagementService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.impl.identity.Authentication;
import org.springframework.beans.BeanUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.exception.LockedTaskException;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.exception.SuspendException;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.SignNodeDefine;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.cmd.IbpsProcInstCmd;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.core.engine.BpmAsyncRunner;
import com.lc.ibps.bpmn.core.engine.BpmJumpCmd;
import com.lc.ibps.bpmn.model.DefaultBpmIdentity;
import com.lc.ibps.bpmn.persistence.entity.BpmExecPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTrigerFlowPo;
import com.lc.ibps.bpmn.repository.BpmExecRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.repository.BpmTrigerFlowRepository;
import com.lc.ibps.bpmn.utils.PartyUtil;

/**
 * 处理任务。同意、反对、弃权完成任务（有跳转目标时跳到目标节点），会签节点上按投票规则计票；保存只保存业务数据与意见；
 * 驳回、驳回发起人、驳回上一步与撤回把实例移回之前的节点，由当时的处理人（驳回发起人时为发起人，撤回时为撤回人）处理；
 * 自定义动作只启动触发流程。每个动作都写审批记录，并启动节点上为该动作配置的触发流程。
 */
@Service
public class BpmTaskActionServiceImpl implements BpmTaskActionService {

	/**
	 * Actions whose destination is computed by back() rather than taken from the command.
	 */
	private static final List<String> BACK = Arrays.asList(NodeStatus.REJECT.getKey(), NodeStatus.REJECT_TO_START.getKey(),
			NodeStatus.REJECT_TO_PREVIOUS.getKey(), NodeStatus.REVOKE.getKey());
	/**
	 * Actions that complete the task or jump to the command's destination; a sign node counts them
	 * as votes.
	 */
	private static final List<String> VOTES = Arrays.asList(NodeStatus.AGREE.getKey(), NodeStatus.OPPOSE.getKey(), NodeStatus.ABANDON.getKey());

	@Resource
	private BpmTaskRepository bpmTaskRepository;
	@Resource
	private BpmInstRepository bpmInstRepository;
	@Resource
	private BpmExecRepository bpmExecRepository;
	@Resource
	private BpmTrigerFlowRepository bpmTrigerFlowRepository;
	@Resource
	private BpmBoService bpmBoService;
	@Resource
	private BpmProcInstService bpmProcInstService;
	@Resource
	private IBpmDefineReader bpmDefineReader;
	@Resource
	private TaskService taskService;
	@Resource
	private RuntimeService runtimeService;
	@Resource
	private ManagementService managementService;
	@Resource
	private JdbcTemplate jdbcTemplate;
	@Resource
	private BpmAsyncRunner bpmAsyncRunner;

	@Override
	@Transactional
	public void finishTask(IbpsTaskFinishCmd cmd) {
		String action = cmd.getActionName();
		// Revoke skips the candidate check in check(); back() instead requires the revoker to be
		// the destination node's last auditor.
		BpmTaskPo task = check(cmd, NodeStatus.REVOKE.getKey().equals(action));
		// Only running instances are read; a task is assumed to belong to a running instance.
		BpmInstPo inst = bpmInstRepository.get(task.getProcInstId());
		cmd.setInstId(inst.getId());
		cmd.addTransitVars("preNodeId_", task.getNodeId());
		if (StringUtil.isNotEmpty(cmd.getBusData())) {
			bpmBoService.save(task.getProcDefId(), inst.getBizKey(), cmd.getBusData());
		}
		// Save only updates the opinion on the pending record. It starts no trigger flows and
		// makes no engine call; business data was already saved above.
		if (NodeStatus.SAVE.getKey().equals(action)) {
			jdbcTemplate.update("UPDATE BPM_APPROVE SET OPINION_ = ? WHERE TASK_ID_ = ? AND STATUS_ = 'pending'", cmd.getApprovalOpinion(), task.getId());
			return;
		}
		IBpmNodeDefine node = bpmDefineReader.getNode(task.getProcDefId(), task.getNodeId());
		try {
			// Trigger flows start before the context is bound:
			// BpmProcInstServiceImpl.startProcInst clears the action command and authenticated
			// user in its finally block, which would wipe this task's binding if it were already
			// set.
			triggerFlows(task, cmd);
			BpmnContextUtil.setActionCmd(cmd);
			Authentication.setAuthenticatedUserId(cmd.getCurUser());
			// Custom and other actions outside both lists stop here, after their trigger flows,
			// leaving the task open.
			if (!VOTES.contains(action) && !BACK.contains(action)) {
				return;
			}
			String destination = BACK.contains(action) ? back(task, node, inst, cmd) : cmd.getDestination();
			// COALESCE keeps an existing opinion, such as one written by a save, when the command
			// brings none. The record's status becomes the action key before the task moves on.
			jdbcTemplate.update("UPDATE BPM_APPROVE SET STATUS_ = ?, AUDITOR_ = ?, AUDITOR_NAME_ = ?, OPINION_ = COALESCE(?, OPINION_), COMPLETE_TIME_ = ?"
					+ " WHERE TASK_ID_ = ? AND STATUS_ = 'pending'", action, cmd.getCurUser(), cmd.getCurUserName(), cmd.getApprovalOpinion(), new Date(), task.getId());
			// A jump replaces normal completion and skips vote counting, including on sign nodes.
			if (StringUtil.isNotEmpty(destination)) {
				managementService.executeCommand(new BpmJumpCmd(task.getId(), destination));
				return;
			}
			if (node instanceof SignNodeDefine) {
				// vote() counts the record closed just above, so this task's own vote is included.
				vote(task, (SignNodeDefine) node, cmd);
			}
			Map<String, Object> variables = bpmBoService.boVariables(task.getProcDefId(), inst.getBizKey());
			// Command variables overwrite business-object variables of the same name, the reverse
			// of the precedence used when starting an instance.
			variables.putAll(cmd.getVariables());
			taskService.complete(task.getId(), variables);
		} finally {
			Authentication.setAuthenticatedUserId(null);
			BpmnContextUtil.removeActionCmd();
		}
	}

	@Override
	public void finishTaskAsync(IbpsTaskFinishCmd cmd) {
		bpmAsyncRunner.run(cmd, () -> finishTask(cmd));
	}

	@Override
	@Transactional
	public void finishTasks(IbpsTaskFinishCmd cmd) {
		for (String taskId : StringUtil.split(cmd.getTaskIds(), ",")) {
			IbpsTaskFinishCmd one = new IbpsTaskFinishCmd();
			// Every property except transitVars is copied; the map is then filled afresh, so
			// preNodeId_ or bpm_node_users_ added while finishing one task stay on that task's
			// command.
			BeanUtils.copyProperties(cmd, one, "transitVars");
			one.getTransitVars().putAll(cmd.getTransitVars());
			one.setTaskId(taskId.trim());
			finishTask(one);
		}
	}

	@Override
	public void finishTasksAsync(IbpsTaskFinishCmd cmd) {
		bpmAsyncRunner.run(cmd, () -> finishTasks(cmd));
	}

	/** 任务存在、未挂起、未被他人锁定，且（撤回之外）是当前用户的。 */
	private BpmTaskPo check(IbpsTaskFinishCmd cmd, boolean revoke) {
		// An empty task id is treated as a missing task.
		BpmTaskPo task = StringUtil.isEmpty(cmd.getTaskId()) ? null : bpmTaskRepository.get(cmd.getTaskId());
		if (task == null) {
			throw new NoTaskException("任务【" + cmd.getTaskId() + "】不存在，可能已经被处理了");
		}
		if ("2".equals(task.getSuspendState())) {
			throw new SuspendException("任务【" + task.getSubject() + "】所在的流程实例已挂起");
		}
		// A lock held by the current user does not block.
		if (StringUtil.isNotEmpty(task.getLockUser()) && !task.getLockUser().equals(cmd.getCurUser())) {
			throw new LockedTaskException("任务【" + task.getSubject() + "】已被【" + PartyUtil.getFullname(task.getLockUser()) + "】锁定");
		}
		// Super users bypass the candidate check; otherwise the user's groups from PartyUtil are
		// passed along to isCandidate.
		if (!revoke && !cmd.isSuperUser() && !bpmTaskRepository.isCandidate(task.getId(), cmd.getCurUser(), PartyUtil.getGroupMap(cmd.getCurUser()))) {
			throw new PermissionException("没有处理任务【" + task.getSubject() + "】的权限");
		}
		return task;
	}

	/**
	 * 驳回类动作与撤回的目标节点，并指定由谁处理：驳回到指定节点或上一节点、驳回上一步时为该节点上次的处理人，
	 * 驳回发起人时为发起人，撤回时为撤回人；回到会签节点时由节点的人员重新投票。节点设置禁止驳回时各种驳回都不允许；没有可回去的节点时报错。
	 */
	private String back(BpmTaskPo task, IBpmNodeDefine node, BpmInstPo inst, IbpsTaskFinishCmd cmd) {
		String action = cmd.getActionName();
		BpmExecPo exec = bpmExecRepository.getByTaskId(task.getId());
		// The previous node comes from this task's execution record; with no record it is null,
		// which later ends in "no node to go back to" unless another destination is chosen.
		String previous = exec == null ? null : exec.getPreNodeId();
		String destination = previous;
		String handler;
		String rejectType = node.getLocalProperties().getRejectType();
		// Revoke is allowed even on nodes where every kind of rejection is forbidden.
		if (!NodeStatus.REVOKE.getKey().equals(action) && "forbidden".equalsIgnoreCase(rejectType)) {
			throw new PermissionException("本节点禁止驳回！");
		}
		if (NodeStatus.REJECT_TO_START.getKey().equals(action)) {
			List<IBpmNodeDefine> first = bpmDefineReader.findStartNode(task.getProcDefId());
			// When several start nodes are returned, the first is used.
			destination = first.isEmpty() ? null : first.get(0).getNodeId();
			handler = inst.getCreateBy();
		} else {
			if (NodeStatus.REJECT.getKey().equals(action)) {
				destination = StringUtil.isNotEmpty(cmd.getDestination()) ? cmd.getDestination() : previous;
				// Commas on both sides force whole-id matches. Example: with rejectSection "A1,B"
				// and destination "A", ",A1,B," does not contain ",A,", so the reject is refused.
				if ("section".equals(rejectType)
						&& !("," + node.getLocalProperties().getRejectSection() + ",").contains("," + destination + ",")) {
					throw new BaseException("节点【" + node.getName() + "】不允许驳回到该节点");
				}
			}
			// For reject, reject to previous and revoke, the handler is whoever last completed the
			// destination node.
			handler = lastAuditor(inst.getId(), destination);
			if (NodeStatus.REVOKE.getKey().equals(action)) {
				// Only the person who last completed the previous node may revoke; with no such
				// person the handler is null and this always fails.
				if (!cmd.getCurUser().equals(handler)) {
					throw new BaseException("没有可撤回的任务");
				}
				// 本任务已有意见，或同一会签中已有人投票
				Integer touched = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM BPM_APPROVE WHERE (TASK_ID_ = ? AND OPINION_ IS NOT NULL)"
						+ " OR (BATCH_ IN (SELECT BATCH_ FROM BPM_APPROVE WHERE TASK_ID_ = ?) AND STATUS_ <> 'pending')", Integer.class, task.getId(), task.getId());
				// Any opinion on this task, any non-pending record in the same batch, or a lock by
				// anyone blocks the revoke.
				if (touched > 0 || StringUtil.isNotEmpty(task.getLockUser())) {
					throw new BaseException("任务【" + task.getName() + "】已在处理，不能撤回");
				}
			}
		}
		IBpmNodeDefine target = destination == null ? null : bpmDefineReader.getNode(task.getProcDefId(), destination);
		// && binds tighter than ||, so this fails when the target is missing, when it is neither a
		// user task nor a sign task, or when it is the current node.
		if (target == null || !NodeType.USERTASK.equals(target.getType()) && !NodeType.SIGNTASK.equals(target.getType()) || destination.equals(task.getNodeId())) {
			throw new BaseException("没有可以回退的节点");
		}
		// Sign targets get no forced user, so their configured voters apply; other targets get the
		// handler as a single "employee" identity under the destination id. With no prior handler,
		// no override is set.
		if (handler != null && !NodeType.SIGNTASK.equals(target.getType())) {
			DefaultBpmIdentity identity = new DefaultBpmIdentity();
			identity.setId(handler);
			identity.setType("employee");
			Map<String, List<BpmIdentity>> users = new HashMap<String, List<BpmIdentity>>();
			users.put(destination, Collections.<BpmIdentity>singletonList(identity));
			cmd.addTransitVars("bpm_node_users_", users);
		}
		return destination;
	}

	/** 实例中该节点最近一次完成的处理人，没有时为 null。 */
	private String lastAuditor(String instId, String nodeId) {
		// Skip records are excluded, so a node that was only skipped has no handler; ties on
		// completion time go to the highest ID_.
		List<String> auditors = jdbcTemplate.queryForList("SELECT AUDITOR_ FROM BPM_APPROVE WHERE PROC_INST_ID_ = ? AND TASK_KEY_ = ? AND COMPLETE_TIME_ IS NOT NULL"
				+ " AND STATUS_ <> 'skip' ORDER BY COMPLETE_TIME_ DESC, ID_ DESC", String.class, instId, nodeId);
		return auditors.isEmpty() ? null : auditors.get(0);
	}

	/**
	 * 会签计票（本票已记入审批记录）：按投票规则，决定了结果时设流程变量 signDone 为 true、signResult_节点 为 pass 或 refuse；
	 * 有直接办理特权（signDirect）的一票即决定。
	 */
	private void vote(BpmTaskPo task, SignNodeDefine node, IbpsTaskFinishCmd cmd) {
		// The batch is taken from this task's newest record by ID_.
		String batch = jdbcTemplate.queryForObject("SELECT BATCH_ FROM BPM_APPROVE WHERE TASK_ID_ = ? ORDER BY ID_ DESC LIMIT 1", String.class, task.getId());
		Map<String, Integer> votes = new HashMap<String, Integer>();
		jdbcTemplate.query("SELECT STATUS_, COUNT(*) FROM BPM_APPROVE WHERE BATCH_ = ? GROUP BY STATUS_", rs -> {
			votes.put(rs.getString(1), rs.getInt(2));
		}, batch);
		// The total counts every record in the batch, pending and abandoned ones included.
		int total = votes.values().stream().mapToInt(Integer::intValue).sum();
		String decide = "oppose".equals(node.getDecideType()) ? "oppose" : "agree";
		int count = votes.getOrDefault(decide, 0);
		int open = votes.getOrDefault("pending", 0);
		// Example: percent rule with voteAmount 60 and 5 records gives ceil(300 / 100.0) = 3
		// needed; the "amount" rule uses voteAmount as is.
		int needed = "amount".equals(node.getVoteType()) ? node.getVoteAmount() : (int) Math.ceil(total * node.getVoteAmount() / 100.0);
		String result = null;
		// With signDirect "1", agree decides pass and any other non-abandon action decides refuse;
		// an abandon with the privilege falls through to normal counting.
		if ("1".equals(cmd.getTransitVars().get("signDirect")) && !NodeStatus.ABANDON.getKey().equals(cmd.getActionName())) {
			result = NodeStatus.AGREE.getKey().equals(cmd.getActionName()) ? "pass" : "refuse";
		} else if (count >= needed) {
			result = "agree".equals(decide) ? "pass" : "refuse";
		} else if (count + open < needed) {
			result = "agree".equals(decide) ? "refuse" : "pass";
		}
		if (result != null) {
			// Nothing is set while the vote is undecided, so signDone stays as it was.
			runtimeService.setVariable(task.getExecutionId(), "signDone", true);
			runtimeService.setVariable(task.getExecutionId(), "signResult_" + task.getNodeId(), result);
		}
	}

	/** 启动节点上为该动作（自定义动作按别名）配置的触发流程，由当前用户以本实例的业务数据发起。 */
	@SuppressWarnings("unchecked")
	private void triggerFlows(BpmTaskPo task, IbpsTaskFinishCmd cmd) {
		// Custom actions are matched against the configured action by their alias; other actions
		// by their name.
		String action = NodeStatus.CUSTOM.getKey().equals(cmd.getActionName()) ? cmd.getActionAlias() : cmd.getActionName();
		for (BpmTrigerFlowPo flow : bpmTrigerFlowRepository.findByDefIdAndNodeId(task.getProcDefId(), task.getNodeId())) {
			if (!flow.getAction().equals(action)) {
				continue;
			}
			IbpsProcInstCmd start = new IbpsProcInstCmd();
			start.setFlowKey(flow.getTrigerFlowKey());
			start.setCurUser(cmd.getCurUser());
			start.setCurUserName(cmd.getCurUserName());
			start.setBusData(cmd.getBusData());
			// A Map under bpm_trigger_users_ becomes the node-user map of every flow started here,
			// the same object for each; any other value is ignored.
			Object users = cmd.getTransitVars().get("bpm_trigger_users_");
			if (users instanceof Map) {
				start.addTransitVars("bpm_node_users_", (Map<String, List<BpmIdentity>>) users);
			}
			// The start command sets no instance id or business key, so each triggered flow gets a
			// new instance and a fresh business key.
			bpmProcInstService.startProcInst(start);
		}
	}
}
