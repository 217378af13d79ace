/*
 * Lists notifications, optionally only those delivered to one receiver, and loads a notification
 * together with its receiver rows from the receiver repository.
 */
package com.lc.ibps.bpmn.repository;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Repository;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.domain.BpmOperNotify;
import com.lc.ibps.bpmn.persistence.entity.BpmOperNotifyPo;

@Repository
public class BpmOperNotifyRepository extends AbstractRepository<BpmOperNotifyPo, BpmOperNotify> {

	@Resource
	private BpmOperNotifyRecerRepository bpmOperNotifyRecerRepository;

	/** 有参数 cuser 时只查该用户接收的通知（为空时没有）。 */
	@Override
	public List<BpmOperNotifyPo> query(QueryFilter queryFilter) {
		Object cuser = queryFilter.getParams().get("cuser");
		// The key's presence decides the branch, not its value: a cuser key mapped to null still
		// takes the receiver query, and R.RECER_ID_ = NULL matches nothing.
		if (!queryFilter.getParams().containsKey("cuser")) {
			return super.query(queryFilter);
		}
		// EXISTS keeps each notification once even if it has several matching receiver rows.
		return query("SELECT N.* FROM " + table + " N WHERE EXISTS (SELECT 1 FROM BPM_OPER_NOTIFY_RECER R WHERE R.NOTIFY_ID_ = N.ID_ AND R.RECER_ID_ = ?)",
				queryFilter, cuser);
	}

	/** 通知与它的接收人。 */
	public BpmOperNotifyPo loadCascade(String id) {
		BpmOperNotifyPo po = get(id);
		if (po != null) {
			// Receivers are attached only when the notification exists; a missing id returns null
			// without a second query.
			po.setRecers(bpmOperNotifyRecerRepository.findByKey("NOTIFY_ID_", id));
		}
		return po;
	}
}
