/*
 * Engine command that moves a task's flow to another activity. It ends the scope of the activity
 * the task sits in, then executes the target on the execution that remains. An unknown target id
 * raises BaseException before anything is destroyed.
 */
package com.lc.ibps.bpmn.core.engine;

import org.activiti.engine.impl.interceptor.Command;
import org.activiti.engine.impl.interceptor.CommandContext;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.impl.persistence.entity.TaskEntity;
import org.activiti.engine.impl.pvm.process.ActivityImpl;

import com.lc.ibps.base.core.exception.BaseException;

/**
 * 把任务所在的流转移到另一个节点：结束任务的当前活动（会签时为整个会签），再执行目标节点；
 * 目标为会签（多实例）节点时，像沿连线进入时一样在它自己的子作用域中执行。
 */
public class BpmJumpCmd implements Command<Void> {

	private final String taskId;
	private final String destination;

	public BpmJumpCmd(String taskId, String destination) {
		this.taskId = taskId;
		this.destination = destination;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		TaskEntity task = commandContext.getTaskEntityManager().findTaskById(taskId);
		ExecutionEntity execution = task.getExecution();
		// Climbs while the parent sits on the task's own activity. For a multi-instance activity
		// this reaches its outermost execution, so destroyScope ends every instance and not just
		// this task's.
		while (execution.getParent() != null && task.getTaskDefinitionKey().equals(execution.getParent().getActivityId())) {
			execution = execution.getParent();
		}
		ActivityImpl target = execution.getProcessDefinition().findActivity(destination);
		if (target == null) {
			throw new BaseException("目标节点不存在：" + destination);
		}
		boolean inScope = execution.getActivity().isScope();
		execution.destroyScope("jump");
		// Example: jumping from a plain user task to a multi-instance node creates and initializes
		// a fresh child execution to hold the target's scope. Jumping from one multi-instance node
		// to another reuses the climbed scope execution.
		if (target.isScope() && !inScope) {
			ExecutionEntity scope = execution.createExecution();
			execution.setActive(false);
			execution.setActivity(null);
			scope.initialize();
			execution = scope;
		}
		execution.executeActivity(target);
		return null;
	}
}
