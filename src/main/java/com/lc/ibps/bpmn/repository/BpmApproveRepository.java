/*
 * Queries approval records that were actually handled: rows with a completeTime, excluding start
 * and skip actions. It uses the inherited query and count helpers.
 */
package com.lc.ibps.bpmn.repository;

import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.api.base.query.Direction;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.db.mybatis.domain.DefaultFieldSort;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.domain.BpmApprove;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovePo;

@Repository
public class BpmApproveRepository extends AbstractRepository<BpmApprovePo, BpmApprove> {

	/** 已完成的审批记录（发起与跳过之外），按完成时间倒序。 */
	private static final String HANDLED = "SELECT * FROM BPM_APPROVE WHERE COMPLETE_TIME_ IS NOT NULL AND STATUS_ NOT IN ('start', 'skip')";

	public List<BpmApprovePo> queryHandled(QueryFilter queryFilter) {
		// Adds a newest-first sort only when the caller gave none. The filter passed in is
		// modified.
		if (queryFilter.getFieldSortList().isEmpty()) {
			queryFilter.getFieldSortList().add(new DefaultFieldSort("COMPLETE_TIME_", Direction.DESC));
		}
		return query(HANDLED, queryFilter);
	}

	public int queryHandledCount(QueryFilter queryFilter) {
		// Same base SQL without the default sort, since ordering does not change the count.
		return count(HANDLED, queryFilter);
	}
}
