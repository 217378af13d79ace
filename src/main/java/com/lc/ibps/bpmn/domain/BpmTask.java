/*
 * Task domain: moving tasks to a category, handing tasks to new candidates, and locking.
 * setCandidates is the shared step and is also used by task changes. It replaces the task's
 * BPM_TASK_ASSIGN rows, clears the assignee and lock on BPM_TASK, and rewrites the executor JSON
 * of the task's pending approvals.
 */
package com.lc.ibps.bpmn.domain;

import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.bpmn.api.model.vo.QualifiedExecutor;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.PartyUtil;

/**
 * 待办任务：指定执行人、锁定与解锁。
 */
public class BpmTask extends AbstractDomain<BpmTaskPo> {

	/** 这些流程定义的记录改到分类 typeId 下。 */
	public void updateTypeIdByDefId(String typeId, List<String> defIds) {
		repository().updateByKeys("TYPE_ID_", typeId, "PROC_DEF_ID_", defIds);
	}

	/** 任务改由这些用户处理：他们成为候选人，原来的候选人与处理人不再有。 */
	public void assignee(String[] taskIds, String[] userIds) {
		for (String taskId : taskIds) {
			BpmTaskPo task = this.<BpmTaskRepository>repository().get(taskId);
			// Throws at the first unknown id; tasks earlier in the array have already been
			// reassigned by then.
			if (task == null) {
				throw new BaseException("任务不存在：" + taskId);
			}
			setCandidates(task, "employee", userIds);
		}
	}

	/** 把任务的候选人换为 type 类的这些执行人，并清除处理人与锁定。 */
	public static void setCandidates(BpmTaskPo task, String type, String[] executors) {
		BpmTaskAssignRepository assignRepository = AppUtil.getBean(BpmTaskAssignRepository.class);
		assignRepository.deleteByKey("TASK_ID_", task.getId());
		List<QualifiedExecutor> qualified = new ArrayList<QualifiedExecutor>();
		// An empty executors array leaves the task with no candidates at all.
		for (String executor : executors) {
			BpmTaskAssignPo assign = new BpmTaskAssignPo();
			assign.setTaskId(task.getId());
			assign.setProcInstId(task.getProcInstId());
			assign.setType(type);
			assign.setExecutor(executor);
			// Only employee executors get a display name; any other type stores null.
			assign.setExecutorName("employee".equals(type) ? PartyUtil.getFullname(executor) : null);
			assignRepository.newInstance(assign).save();
			// The executors are collected here for the JSON written to the approval below.
			qualified.add(new QualifiedExecutor(type, executor, assign.getExecutorName()));
		}
		JdbcTemplate jdbc = AppUtil.getBean(JdbcTemplate.class);
		// Clearing the assignee and lock means no earlier handler or lock stays on the task after
		// the candidates change.
		jdbc.update("UPDATE BPM_TASK SET ASSIGNEE_ID_ = NULL, LOCK_USER_ = NULL WHERE ID_ = ?", task.getId());
		// Only approvals still 'pending' for this task get the new executor list; finished
		// approvals keep their record.
		jdbc.update("UPDATE BPM_APPROVE SET EXECUTORS_ = ? WHERE TASK_ID_ = ? AND STATUS_ = 'pending'", JacksonUtil.toJsonString(qualified), task.getId());
	}

	/** 锁定给数据中的 lockUser。 */
	public void lock() {
		// Writes lockUser from the domain data; a null lockUser clears the lock, just like unlock.
		AppUtil.getBean(JdbcTemplate.class).update("UPDATE BPM_TASK SET LOCK_USER_ = ? WHERE ID_ = ?", getData().getLockUser(), getData().getId());
	}

	public void unlock() {
		AppUtil.getBean(JdbcTemplate.class).update("UPDATE BPM_TASK SET LOCK_USER_ = NULL WHERE ID_ = ?", getData().getId());
	}
}
