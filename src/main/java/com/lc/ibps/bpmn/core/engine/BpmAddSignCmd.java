/*
 * Engine command that adds one more instance to a running parallel multi-instance activity. It
 * finds the task's execution and that execution's parent, and checks that the activity is
 * multi-instance. It then creates a concurrent sibling execution, raises the parent's instance
 * counters and runs the wrapped task behaviour on the new execution, with signUser as the handler.
 * It runs with the engine's command context.
 */
package com.lc.ibps.bpmn.core.engine;

import java.lang.reflect.Field;

import org.activiti.engine.impl.bpmn.behavior.MultiInstanceActivityBehavior;
import org.activiti.engine.impl.interceptor.Command;
import org.activiti.engine.impl.interceptor.CommandContext;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.impl.persistence.entity.TaskEntity;
import org.activiti.engine.impl.pvm.delegate.ActivityBehavior;

import com.lc.ibps.base.core.exception.BaseException;

/**
 * 补签：给任务所在的（并行）会签再加一个实例，由 userId 处理。
 */
public class BpmAddSignCmd implements Command<Void> {

	private final String taskId;
	private final String userId;

	public BpmAddSignCmd(String taskId, String userId) {
		this.taskId = taskId;
		this.userId = userId;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		TaskEntity task = commandContext.getTaskEntityManager().findTaskById(taskId);
		ExecutionEntity child = task.getExecution();
		ExecutionEntity root = child.getParent();
		// The parent holds the multi-instance counters. A task with no parent execution, or whose
		// activity is not multi-instance, is rejected before anything changes.
		if (root == null || !(child.getActivity().getActivityBehavior() instanceof MultiInstanceActivityBehavior)) {
			throw new BaseException("任务不是并行会签任务");
		}
		ExecutionEntity extra = root.createExecution();
		extra.setActivity(child.getActivity());
		extra.setActive(true);
		extra.setConcurrent(true);
		extra.setScope(false);
		// Example: with 3 instances, the new one gets loopCounter 3 (zero-based) and nrOfInstances
		// becomes 4, so the completion counts include it.
		int instances = (Integer) root.getVariableLocal("nrOfInstances");
		root.setVariableLocal("nrOfInstances", instances + 1);
		root.setVariableLocal("nrOfActiveInstances", (Integer) root.getVariableLocal("nrOfActiveInstances") + 1);
		extra.setVariableLocal("loopCounter", instances);
		extra.setVariableLocal("signUser", userId);
		try {
			// The behaviour that creates the user task is a private field of the multi-instance
			// wrapper, so it is read by reflection. Running it directly on the new execution
			// creates one task without re-running the loop. Any reflection or execution failure
			// becomes a BaseException.
			Field inner = MultiInstanceActivityBehavior.class.getDeclaredField("innerActivityBehavior");
			inner.setAccessible(true);
			((ActivityBehavior) inner.get(child.getActivity().getActivityBehavior())).execute(extra);
		} catch (Exception e) {
			throw new BaseException("补签失败：" + e.getMessage());
		}
		return null;
	}
}
