/*
 * Task hand-over and its cancellation. shift checks that no change is running, records a running
 * change with its assignee rows, hands the candidates to the chosen executors through
 * BpmTask.setCandidates, and marks the task as delivered with its owner. unshift allows only the
 * owner or a super user, stamps the change complete, and returns the task to the owner as a normal
 * task. deleteByIdsCascade removes assignees before their changes.
 */
package com.lc.ibps.bpmn.domain;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.constant.TaskType;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskChangeAssignPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskChangePo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskChangeAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskChangeRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

/**
 * 任务变更（转办、代理）：任务所有人把任务交给候选人；取消时任务回到所有人。
 */
public class BpmTaskChange extends AbstractDomain<BpmTaskChangePo> {

	/**
	 * The JdbcTemplate bean is looked up on each call; the class holds no injected fields.
	 */
	private static JdbcTemplate jdbc() {
		return AppUtil.getBean(JdbcTemplate.class);
	}

	/** 转办：userId 把任务交给变更的候选人，变更进行中，任务的候选人改为他们。 */
	public void shift(String userId) {
		BpmTaskChangePo po = getData();
		BpmTaskPo task = AppUtil.getBean(BpmTaskRepository.class).get(po.getTaskId());
		if (task == null) {
			throw new BaseException("任务不存在，可能已经被处理了：" + po.getTaskId());
		}
		// Refuses a second hand-over while a change for this task is still running.
		if (!AppUtil.getBean(BpmTaskChangeRepository.class).findByTask(task.getId(), "running").isEmpty()) {
			throw new BaseException("任务【" + task.getSubject() + "】正在转办中");
		}
		List<String> executors = new ArrayList<String>();
		// A null assignee list is treated as empty, so it is rejected just below.
		for (BpmTaskChangeAssignPo assign : po.getChangeAssigns() == null ? new ArrayList<BpmTaskChangeAssignPo>() : po.getChangeAssigns()) {
			executors.add(assign.getExecutor());
		}
		if (executors.isEmpty()) {
			throw new BaseException("请选择转办的人员");
		}
		// Clearing the id stores the change as a new record.
		po.setId(null);
		po.setTaskName(task.getName());
		po.setTaskSubject(task.getSubject());
		po.setProcInstId(task.getProcInstId());
		po.setNodeId(task.getNodeId());
		// The change type defaults to "shift" only when the caller left it blank.
		po.setChangeType(StringUtil.isEmpty(po.getChangeType()) ? "shift" : po.getChangeType());
		po.setOwnerId(userId);
		po.setStatus("running");
		po.setCreateBy(userId);
		po.setCreateTime(new Date());
		save();
		// This runs after save because each assignee row needs the change's id.
		for (BpmTaskChangeAssignPo assign : po.getChangeAssigns()) {
			assign.setId(null);
			assign.setTaskChangeId(po.getId());
			// Assignee type defaults to employee.
			assign.setType(StringUtil.isEmpty(assign.getType()) ? "employee" : assign.getType());
			AppUtil.getBean(BpmTaskChangeAssignRepository.class).newInstance(assign).save();
		}
		// Candidates are always set with the employee type, whatever type each assignee row has.
		BpmTask.setCandidates(task, "employee", executors.toArray(new String[0]));
		// The handing user is recorded as owner; unshift later checks it and sends the task back
		// to this user.
		jdbc().update("UPDATE BPM_TASK SET TASK_TYPE_ = ?, OWNER_ID_ = ? WHERE ID_ = ?", TaskType.DELIVERTO.getKey(), userId, task.getId());
	}

	/** 取消（状态为数据中的 status）：任务回到所有人。只有所有人或超级管理员可以取消。 */
	public void unshift(String userId) {
		BpmTaskChangePo po = getData();
		if (!userId.equals(po.getOwnerId()) && !ContextUtil.isSuper()) {
			throw new BaseException("只有任务的所有人可以取消转办");
		}
		BpmTaskPo task = AppUtil.getBean(BpmTaskRepository.class).get(po.getTaskId());
		// The status is kept as the data supplied it; only the completion time is set here.
		po.setCompleteTime(new Date());
		AppUtil.getBean(BpmTaskChangeRepository.class).update(po);
		// If the task is already gone, only the change record is updated.
		if (task != null) {
			// The owner becomes the sole candidate again.
			BpmTask.setCandidates(task, "employee", new String[] { po.getOwnerId() });
			jdbc().update("UPDATE BPM_TASK SET TASK_TYPE_ = ? WHERE ID_ = ?", TaskType.NORMAL.getKey(), task.getId());
		}
	}

	public void deleteByIdsCascade(String[] ids) {
		for (String id : ids) {
			AppUtil.getBean(BpmTaskChangeAssignRepository.class).deleteByKey("TASK_CHANGE_ID_", id);
		}
		deleteByIds(ids);
	}
}
