/*
 * Keeps notices and their receiver rows in step. saveCascade writes the notice and then rewrites
 * all of its receivers. deleteByIdsCascade removes receivers before their notices. Both read
 * overloads hand each id and the user to the receiver repository.
 */
package com.lc.ibps.bpmn.domain;

import java.util.Date;
import java.util.List;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.bpmn.persistence.entity.BpmOperNotifyPo;
import com.lc.ibps.bpmn.persistence.entity.BpmOperNotifyRecerPo;
import com.lc.ibps.bpmn.repository.BpmOperNotifyRecerRepository;

/**
 * 流程通知：与接收人一起保存、删除；接收人读过后标记已读。
 */
public class BpmOperNotify extends AbstractDomain<BpmOperNotifyPo> {

	public void saveCascade() {
		// A creation time is filled in only when the caller left it empty.
		if (getData().getCreateTime() == null) {
			getData().setCreateTime(new Date());
		}
		// Saving first gives the notice the id that the receiver rows point to.
		save();
		BpmOperNotifyRecerRepository recerRepository = AppUtil.getBean(BpmOperNotifyRecerRepository.class);
		// Old receivers are dropped first, so saving again does not duplicate them.
		recerRepository.deleteByKey("NOTIFY_ID_", getData().getId());
		List<BpmOperNotifyRecerPo> recers = getData().getRecers();
		for (int i = 0; recers != null && i < recers.size(); i++) {
			BpmOperNotifyRecerPo recer = recers.get(i);
			// Clearing the id stores each receiver as a new row.
			recer.setId(null);
			recer.setNotifyId(getData().getId());
			// Receivers default to unread, "N"; a value that is already set is kept.
			recer.setIsRead(recer.getIsRead() == null ? "N" : recer.getIsRead());
			recerRepository.newInstance(recer).save();
		}
	}

	public void deleteByIdsCascade(String[] ids) {
		for (String id : ids) {
			AppUtil.getBean(BpmOperNotifyRecerRepository.class).deleteByKey("NOTIFY_ID_", id);
		}
		deleteByIds(ids);
	}

	public void read(String id, String userId) {
		read(new String[] { id }, userId);
	}

	public void read(String[] ids, String userId) {
		for (String id : ids) {
			AppUtil.getBean(BpmOperNotifyRecerRepository.class).read(id, userId);
		}
	}
}
