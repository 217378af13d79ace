/*
 * Binds the operation-log entity to the generic AbstractRepository with no queries of its own.
 */
package com.lc.ibps.bpmn.repository;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.domain.BpmOperLog;
import com.lc.ibps.bpmn.persistence.entity.BpmOperLogPo;

@Repository
public class BpmOperLogRepository extends AbstractRepository<BpmOperLogPo, BpmOperLog> {
}
