/*
 * One recipient of a notification, linked by notifyId, with its read flag and the time it was
 * read.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

import lombok.Getter;
import lombok.Setter;

/**
 * 流程通知接收人：isRead 为 Y 时已读。
 */
@Getter
@Setter
public class BpmOperNotifyRecerPo extends AbstractPo {

	private static final long serialVersionUID = 1L;

	private String notifyId;
	private String recerId;
	private String isRead;
	private Date readTime;
}
