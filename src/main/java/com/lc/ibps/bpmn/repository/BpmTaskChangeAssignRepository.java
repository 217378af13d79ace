/*
 * Binds the task-change candidate entity to the generic repository; BpmTaskChangeRepository loads
 * its rows by TASK_CHANGE_ID_.
 */
package com.lc.ibps.bpmn.repository;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.domain.BpmTaskChangeAssign;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskChangeAssignPo;

@Repository
public class BpmTaskChangeAssignRepository extends AbstractRepository<BpmTaskChangeAssignPo, BpmTaskChangeAssign> {
}
