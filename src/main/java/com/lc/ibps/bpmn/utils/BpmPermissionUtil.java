/*
 * Checks run cheapest first, so the group lookup happens only when the task exists and the context
 * is not super. The action appears only in the exception message.
 */
package com.lc.ibps.bpmn.utils;

import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;

/**
 * 任务的处理权限：超级管理员，或任务是该用户的（处理人、候选人，直接的或经他的组织实体）。
 */
public class BpmPermissionUtil {

	/** 用户没有该任务的处理权限时抛出 PermissionException；任务已不存在时不检查。 */
	public static void validatePression(String taskId, String action, String userId) {
		BpmTaskRepository repository = AppUtil.getBean(BpmTaskRepository.class);
		BpmTaskPo task = repository.get(taskId);
		if (task == null || ContextUtil.isSuper() || repository.isCandidate(taskId, userId, PartyUtil.getGroupMap(userId))) {
			return;
		}
		throw new PermissionException("没有处理任务【" + task.getSubject() + "】的权限（" + action + "）");
	}
}
