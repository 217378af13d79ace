/*
 * One candidate of a task change, linked to its BpmTaskChangePo by taskChangeId, with a type and
 * an executor id.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

import lombok.Getter;
import lombok.Setter;

/**
 * 任务变更（转办）候选人。
 */
@Getter
@Setter
public class BpmTaskChangeAssignPo extends AbstractPo {

	private static final long serialVersionUID = 1L;

	private String taskChangeId;
	private String type;
	private String executor;
}
