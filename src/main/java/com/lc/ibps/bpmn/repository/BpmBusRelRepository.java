/*
 * Looks up the business records bound to a process instance by its id, returning every matching
 * row.
 */
package com.lc.ibps.bpmn.repository;

import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.domain.BpmBusRel;
import com.lc.ibps.bpmn.persistence.entity.BpmBusRelPo;

@Repository
public class BpmBusRelRepository extends AbstractRepository<BpmBusRelPo, BpmBusRel> {

	public List<BpmBusRelPo> getByInst(String procInstId) {
		return findByKey("PROC_INST_ID_", procInstId);
	}
}
