/*
 * Runs task actions from an IbpsTaskFinishCmd, on one task or several, each in a blocking form and
 * an async form.
 */
package com.lc.ibps.bpmn.api.service;

import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;

/**
 * 处理任务：按命令的动作（agree、oppose、abandon、save、reject、rejectToStart、rejectToPrevious、revoke 或自定义动作）。
 */
public interface BpmTaskActionService {

	void finishTask(IbpsTaskFinishCmd cmd);

	/** 在任务执行器上处理，立即返回。 */
	void finishTaskAsync(IbpsTaskFinishCmd cmd);

	/** 处理命令中的多个任务（taskIds），全部成功或全部不做。 */
	void finishTasks(IbpsTaskFinishCmd cmd);

	/**
	 * Async form of finishTasks; it takes the same command.
	 */
	void finishTasksAsync(IbpsTaskFinishCmd cmd);
}
