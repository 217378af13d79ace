/*
 * Operation log entry tying an operation type and its content to a definition, instance, task and
 * node, stamped with the acting user and time.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

import lombok.Getter;
import lombok.Setter;

/**
 * 流程操作日志。
 */
@Getter
@Setter
public class BpmOperLogPo extends AbstractPo {

	private static final long serialVersionUID = 1L;

	private String procDefId;
	private String procDefKey;
	private String procInstId;
	private String taskId;
	private String nodeId;
	private String operType;
	private String content;
	private String createBy;
	private Date createTime;
	/** 显示用：操作类型名、操作人姓名 */
	private String operTypeName;
	private String createByName;
}
