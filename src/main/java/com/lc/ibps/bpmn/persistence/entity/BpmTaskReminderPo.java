package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

import lombok.Getter;
import lombok.Setter;

/**
 * 任务催办设置：节点上的任务创建 relativeTime 分钟后催办，此后每 interval 分钟再催办（0 为只催一次），
 * 最多 times 次（0 为不限）；msgType 为消息类型（逗号分隔），content 为催办内容。
 */
@Getter
@Setter
public class BpmTaskReminderPo extends AbstractPo {

	private static final long serialVersionUID = 1L;

	private String procDefId;
	private String nodeId;
	private String name;
	/**
	 * Example: relativeTime 30, interval 60 and times 3 remind at 30, 90 and 150 minutes after the
	 * task is created.
	 */
	private Integer relativeTime;
	private Integer interval;
	private Integer times;
	private String msgType;
	private String content;
}
