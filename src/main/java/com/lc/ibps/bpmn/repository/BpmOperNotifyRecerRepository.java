/*
 * Marks one receiver's copy of a notification as read with a single UPDATE on the repository
 * table.
 */
package com.lc.ibps.bpmn.repository;

import java.util.Date;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.domain.BpmOperNotifyRecer;
import com.lc.ibps.bpmn.persistence.entity.BpmOperNotifyRecerPo;

@Repository
public class BpmOperNotifyRecerRepository extends AbstractRepository<BpmOperNotifyRecerPo, BpmOperNotifyRecer> {

	/** 接收人读过通知：标记已读。 */
	public void read(String notifyId, String recerId) {
		// The COALESCE test skips rows already marked 'Y', so a repeat call keeps the first
		// READ_TIME_, while a null IS_READ_ counts as unread.
		jdbcTemplate.update("UPDATE " + table + " SET IS_READ_ = 'Y', READ_TIME_ = ? WHERE NOTIFY_ID_ = ? AND RECER_ID_ = ? AND COALESCE(IS_READ_, 'N') <> 'Y'",
				new Date(), notifyId, recerId);
	}
}
