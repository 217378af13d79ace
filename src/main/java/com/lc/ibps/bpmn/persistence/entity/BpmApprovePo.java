/*
 * Approval history row that also serves as IBpmTaskApproval, turning its stored executors JSON
 * into candidate executor objects when asked.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;
import java.util.List;

import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;
import com.lc.ibps.bpmn.api.model.vo.QualifiedExecutor;

import lombok.Getter;
import lombok.Setter;

/**
 * 审批记录（审批历史）：每个完成的动作一条。status 为动作（start、agree、oppose、abandon、reject……），
 * batch 为会签节点一轮投票的批次，executors 为任务候选执行人（JSON）。
 */
@Getter
@Setter
public class BpmApprovePo extends AbstractPo implements IBpmTaskApproval {

	private static final long serialVersionUID = 1L;

	private String procDefId;
	private String procDefKey;
	private String procInstId;
	private String subject;
	private String taskId;
	private String taskKey;
	private String taskName;
	private String auditor;
	private String auditorName;
	private String status;
	private String opinion;
	private String batch;
	private String executors;
	private Date createTime;
	/**
	 * BpmApproveRepository's handled queries keep only rows where this is set.
	 */
	private Date completeTime;

	@Override
	public List<QualifiedExecutor> getQualifiedExecutor() {
		// A null or empty executors string yields null rather than an empty list, so callers must
		// check for null. Otherwise each call parses the JSON again into new QualifiedExecutor
		// objects.
		return StringUtil.isEmpty(executors) ? null : JacksonUtil.getDTOList(executors, QualifiedExecutor.class);
	}
}
