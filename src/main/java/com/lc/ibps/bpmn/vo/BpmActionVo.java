/*
 * Base of the action request types; Lombok generates a getter and setter for every field. The
 * protected constructor makes each subclass fix a default action name, which a setter can still
 * change. variableMap starts as an empty map.
 */
package com.lc.ibps.bpmn.vo;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * 任务动作的请求：任务（taskId，或批量时逗号分隔的 taskIds）、动作、意见、业务数据（data，JSON）、
 * 各节点指定的执行人（nodeUsers）、跳转目标（destination）与流程变量（variableMap）等。
 * 各动作的请求类给出自己的默认动作名。
 */
@Getter
@Setter
public abstract class BpmActionVo {

	private String taskId;
	private String taskIds;
	private String actionName;
	private String actionAlias;
	private String opinion;
	private String data;
	private String nodeUsers;
	private int version;
	private String directHandlerSign;
	private String backHandMode;
	private String destination;
	private String triggerMultiInstance;
	private String triggerUsers;
	private Map<String, String> variableMap = new HashMap<String, String>();

	protected BpmActionVo(String actionName) {
		this.actionName = actionName;
	}
}
