/*
 * Fills task change records in place with owner and executor names, or creates a new change from a
 * task. Names come from PartyUtil. Executor ids come from the assignment rows linked by
 * TASK_CHANGE_ID_. The task form copies task fields and owner details and stores nothing.
 */
package com.lc.ibps.bpmn.builder;

import java.util.ArrayList;
import java.util.List;

import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskChangeAssignPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskChangePo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskChangeAssignRepository;
import com.lc.ibps.bpmn.utils.PartyUtil;

/**
 * 填充任务变更的显示信息（所有人、候选人姓名），或由任务生成一个新变更的表单数据。
 */
public class BpmTaskChangeBuilder {

	public static void build(List<BpmTaskChangePo> list) {
		for (BpmTaskChangePo po : list) {
			build(po);
		}
	}

	public static void build(BpmTaskChangePo po) {
		if (po == null) {
			return;
		}
		po.setOwnerName(PartyUtil.getFullname(po.getOwnerId()));
		List<String> names = new ArrayList<String>();
		// Runs one repository query per change, so a list of n changes costs n queries.
		for (BpmTaskChangeAssignPo assign : AppUtil.getBean(BpmTaskChangeAssignRepository.class).findByKey("TASK_CHANGE_ID_", po.getId())) {
			names.add(PartyUtil.getFullname(assign.getExecutor()));
		}
		// Joins the names with commas, so two executors named A and B give "A,B". A change with no
		// assignment rows gets an empty string.
		po.setExecutorNames(String.join(",", names));
	}

	/** 任务的新变更：类型、描述，所有人为 user。 */
	public static BpmTaskChangePo build(BpmTaskPo task, String changeType, String description, User user) {
		// The returned change has no id set, and nothing here stores it.
		BpmTaskChangePo po = new BpmTaskChangePo();
		po.setTaskId(task.getId());
		po.setTaskName(task.getName());
		po.setTaskSubject(task.getSubject());
		po.setProcInstId(task.getProcInstId());
		po.setNodeId(task.getNodeId());
		po.setChangeType(changeType);
		po.setDescription(description);
		po.setOwnerId(user.getUserId());
		// Copies the owner name from the user object instead of looking it up through PartyUtil.
		po.setOwnerName(user.getFullname());
		return po;
	}
}
