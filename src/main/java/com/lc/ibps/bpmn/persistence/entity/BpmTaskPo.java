/*
 * Pending task row implementing IBpmTask. It mirrors an engine task and holds both this service's
 * and the engine's ids for the instance and definition, plus the engine executionId.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import com.lc.ibps.bpmn.api.model.task.IBpmTask;

import lombok.Getter;
import lombok.Setter;

/**
 * 待办任务：与引擎的任务一一对应，id 与 taskId 都是引擎的任务 id。
 * procInstId、procDefId 为本服务的实例、定义 id，bpmnInstId 为引擎的流程实例 id。
 * ownerId 为任务所有人（转办、代理前的处理人），assigneeId 为处理人，没有时由候选人（BPM_TASK_ASSIGN）处理。
 */
@Getter
@Setter
public class BpmTaskPo extends AbstractPo implements IBpmTask {

	private static final long serialVersionUID = 1L;

	private String taskId;
	private String name;
	private String subject;
	private String procInstId;
	private String procDefId;
	private String procDefKey;
	private String procDefName;
	private String nodeId;
	private String bpmnInstId;
	private String bpmnDefId;
	private String executionId;
	private String ownerId;
	private String assigneeId;
	private String lockUser;
	private String suspendState;
	private String taskType;
	private String typeId;
	private Date createTime;
	/** 显示用：候选人姓名 */
	private String executorNames;
}
