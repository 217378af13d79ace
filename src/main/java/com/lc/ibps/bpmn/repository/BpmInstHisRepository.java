/*
 * Binds the history-instance entity to the generic AbstractRepository and adds no queries of its
 * own.
 */
package com.lc.ibps.bpmn.repository;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.domain.BpmInstHis;
import com.lc.ibps.bpmn.persistence.entity.BpmInstHisPo;

@Repository
public class BpmInstHisRepository extends AbstractRepository<BpmInstHisPo, BpmInstHis> {
}
