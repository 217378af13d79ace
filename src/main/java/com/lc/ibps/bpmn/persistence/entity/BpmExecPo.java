/*
 * Transition record for one task in a process instance: the node it reached and the node it came
 * from.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

import lombok.Getter;
import lombok.Setter;

/**
 * 流转记录：实例的一个任务在哪个节点，从哪个节点（preNodeId）流转而来。
 */
@Getter
@Setter
public class BpmExecPo extends AbstractPo {

	private static final long serialVersionUID = 1L;

	private String procInstId;
	private String taskId;
	private String nodeId;
	private String preNodeId;
	private Date createTime;
}
