/*
 * Candidate row for a task. type decides how executor is read, and executorName carries its
 * display name.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

import lombok.Getter;
import lombok.Setter;

/**
 * 任务候选人：type 为 employee 时 executor 为用户 id，否则为组织实体 id（org、orgManager、role、position、group）。
 */
@Getter
@Setter
public class BpmTaskAssignPo extends AbstractPo {

	private static final long serialVersionUID = 1L;

	private String taskId;
	private String procInstId;
	private String type;
	private String executor;
	private String executorName;
}
