/*
 * Task lookups backed by repositories: getByTaskId returns the stored task for an id, and
 * getUserByTask turns each assignment row of a task into a small string map describing one
 * candidate.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.lc.ibps.bpmn.api.model.task.IBpmTask;
import com.lc.ibps.bpmn.api.service.BpmTaskService;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

@Service
public class BpmTaskServiceImpl implements BpmTaskService {

	@Resource
	private BpmTaskRepository bpmTaskRepository;
	@Resource
	private BpmTaskAssignRepository bpmTaskAssignRepository;

	@Override
	public IBpmTask getByTaskId(String taskId) {
		return bpmTaskRepository.get(taskId);
	}

	/**
	 * Builds one map per assignment in repository order. type is "user" only when the assignment
	 * type is exactly "employee" and "party" otherwise, partyType keeps the raw type, and id holds
	 * the executor; LinkedHashMap keeps the keys in that insertion order.
	 */
	@Override
	public List<Map<String, String>> getUserByTask(String taskId) {
		List<Map<String, String>> users = new ArrayList<Map<String, String>>();
		for (BpmTaskAssignPo assign : bpmTaskAssignRepository.getByTask(taskId)) {
			Map<String, String> user = new LinkedHashMap<String, String>();
			user.put("type", "employee".equals(assign.getType()) ? "user" : "party");
			user.put("partyType", assign.getType());
			user.put("id", assign.getExecutor());
			users.add(user);
		}
		return users;
	}
}
