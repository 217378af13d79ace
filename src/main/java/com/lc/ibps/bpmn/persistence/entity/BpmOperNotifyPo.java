/*
 * Notification header whose recipients live in the recers list, each a BpmOperNotifyRecerPo
 * pointing back by notifyId. isRead here is for the viewing user, while each recipient row keeps
 * its own flag.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;
import java.util.List;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

import lombok.Getter;
import lombok.Setter;

/**
 * 流程通知，带它的接收人。
 */
@Getter
@Setter
public class BpmOperNotifyPo extends AbstractPo {

	private static final long serialVersionUID = 1L;

	private String procDefId;
	private String procInstId;
	private String taskId;
	private String nodeId;
	private String subject;
	private String content;
	private String notifyType;
	private String createBy;
	private Date createTime;
	/** 子表：接收人 */
	private List<BpmOperNotifyRecerPo> recers;
	/** 显示用：当前用户是否已读（Y/N） */
	private String isRead;
}
