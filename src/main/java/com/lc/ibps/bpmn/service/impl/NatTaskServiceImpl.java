/*
 * Passes through to the Activiti TaskService to read the variables of a task by its id.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.Map;

import javax.annotation.Resource;

import org.activiti.engine.TaskService;
import org.springframework.stereotype.Service;

import com.lc.ibps.bpmn.api.nat.task.NatTaskService;

@Service
public class NatTaskServiceImpl implements NatTaskService {

	@Resource
	private TaskService taskService;

	@Override
	public Map<String, Object> getVariables(String taskId) {
		return taskService.getVariables(taskId);
	}
}
