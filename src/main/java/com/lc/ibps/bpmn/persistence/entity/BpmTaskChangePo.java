/*
 * Task change header holding its candidate rows in changeAssigns, together with the task's id,
 * name, subject, instance and node.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;
import java.util.List;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

import lombok.Getter;
import lombok.Setter;

/**
 * 任务变更：任务所有人（ownerId）把任务交给候选人（changeAssigns）。changeType 为 shift（转办）或 assignee（代理），
 * status 为 running（进行中）、finish（已完成）或 cancel（已取消）。
 */
@Getter
@Setter
public class BpmTaskChangePo extends AbstractPo {

	private static final long serialVersionUID = 1L;

	private String taskId;
	private String taskName;
	private String taskSubject;
	private String procInstId;
	private String nodeId;
	private String changeType;
	private String ownerId;
	private String status;
	private String description;
	private String createBy;
	private Date createTime;
	private Date completeTime;
	/** 子表：候选人 */
	private List<BpmTaskChangeAssignPo> changeAssigns;
	/** 显示用：所有人、候选人姓名 */
	private String ownerName;
	private String executorNames;
}
