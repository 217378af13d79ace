/*
 * Request bean for an add-sign call. Its user and message-type fields hold comma-separated
 * strings, not lists.
 */
package com.lc.ibps.bpmn.persistence.model;

import lombok.Getter;
import lombok.Setter;

/**
 * 补签：任务、补签的用户（逗号分隔）、通知的消息类型（逗号分隔）与原因。
 */
@Getter
@Setter
public class DoAddSignTaskVo {

	private String taskId;
	private String addSignTaskUserId;
	private String messageType;
	private String addReason;
}
