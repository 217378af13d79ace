/*
 * Ends process instances from a list of task ids, one task at a time. Each task must exist and not
 * be suspended, and must belong to the given user unless the context user is a super user. For
 * each task the instance status, then the pending approval records, then the engine instance are
 * ended, all in one transaction.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.Date;

import javax.annotation.Resource;

import org.activiti.engine.RuntimeService;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.exception.SuspendException;
import com.lc.ibps.bpmn.api.service.BpmTaskManagerService;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.PartyUtil;

@Service
public class BpmTaskManagerServiceImpl implements BpmTaskManagerService {

	@Resource
	private BpmTaskRepository bpmTaskRepository;
	@Resource
	private RuntimeService runtimeService;
	@Resource
	private JdbcTemplate jdbcTemplate;

	/** 任务的处理人或超级管理员终止：实例状态为人工终止，待审批的记录记为终止（终止原因为意见），引擎中的实例删除后移入历史。 */
	@Override
	@Transactional
	public void endProcessByTaskIds(String taskIds, String messageType, String endReason, String userId) {
		for (String taskId : StringUtil.split(taskIds, ",")) {
			BpmTaskPo task = bpmTaskRepository.get(taskId.trim());
			if (task == null) {
				throw new NoTaskException("任务不存在，可能已经被处理了：" + taskId);
			}
			if ("2".equals(task.getSuspendState())) {
				throw new SuspendException("任务所在的流程实例已挂起：" + task.getSubject());
			}
			// The super-user check reads the request context, while the candidate check uses the
			// userId argument.
			if (!ContextUtil.isSuper() && !bpmTaskRepository.isCandidate(task.getId(), userId, PartyUtil.getGroupMap(userId))) {
				throw new PermissionException("没有终止流程【" + task.getSubject() + "】的权限");
			}
			jdbcTemplate.update("UPDATE BPM_INST SET STATUS_ = ? WHERE ID_ = ?", ProcInstStatus.STATUS_MANUAL_END.getKey(), task.getProcInstId());
			// Only pending records are closed. They take the manual-end status key, with userId as
			// auditor and that user's full name from PartyUtil.
			jdbcTemplate.update("UPDATE BPM_APPROVE SET STATUS_ = ?, AUDITOR_ = ?, AUDITOR_NAME_ = ?, OPINION_ = ?, COMPLETE_TIME_ = ? WHERE PROC_INST_ID_ = ? AND STATUS_ = 'pending'",
					ProcInstStatus.STATUS_MANUAL_END.getKey(), userId, PartyUtil.getFullname(userId), endReason, new Date(), task.getProcInstId());
			// The engine delete reason falls back to "manualend" when no end reason is given; the
			// approval opinion is then left null.
			runtimeService.deleteProcessInstance(task.getBpmnInstId(), endReason == null ? "manualend" : endReason);
		}
	}
}
