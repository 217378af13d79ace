/*
 * Adds the task-handling fields to the shared action command: the target task or comma-separated
 * tasks, the opinion, the superuser and form-validation switches, and the trigger and hand-back
 * settings.
 */
package com.lc.ibps.bpmn.cmd;

import lombok.Getter;
import lombok.Setter;

/**
 * 处理任务的命令：一个任务（taskId）或多个（taskIds，逗号分隔），动作（actionName，如 agree、oppose、reject），
 * 审批意见，以及跳转目标（destination）等。
 */
@Getter
@Setter
public class IbpsTaskFinishCmd extends AbstractActionCmd {

	private String taskId;
	private String taskIds;
	private String actionAlias;
	private String approvalOpinion;
	private String opinionIdentity;
	private boolean superUser;
	private boolean skipFormValidation;
	private String triggerMultiInstance;
	private String triggerUsers;
	private String backHandMode;
	private String directHandlerSign;
}
