/*
 * Returns a task's candidate assignment rows by TASK_ID_; BpmTaskRepository uses them to build
 * candidate name lists.
 */
package com.lc.ibps.bpmn.repository;

import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.domain.BpmTaskAssign;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;

@Repository
public class BpmTaskAssignRepository extends AbstractRepository<BpmTaskAssignPo, BpmTaskAssign> {

	public List<BpmTaskAssignPo> getByTask(String taskId) {
		return findByKey("TASK_ID_", taskId);
	}
}
