/*
 * Fills each notification with the given user's read flag, taken from the notification's receiver
 * rows.
 */
package com.lc.ibps.bpmn.builder;

import java.util.List;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.bpmn.persistence.entity.BpmOperNotifyPo;
import com.lc.ibps.bpmn.persistence.entity.BpmOperNotifyRecerPo;
import com.lc.ibps.bpmn.repository.BpmOperNotifyRecerRepository;

/**
 * 填充通知的显示信息：该用户是否已读。
 */
public class BpmOperNotifyBuilder {

	public static void build(List<BpmOperNotifyPo> list, String userId) {
		for (BpmOperNotifyPo po : list) {
			build(po, userId);
		}
	}

	public static void build(BpmOperNotifyPo po, String userId) {
		if (po == null) {
			return;
		}
		// Starts at N, so a user who is not among the receivers reads as unread.
		po.setIsRead("N");
		// Runs one repository query per notification, so building n notifications costs n queries.
		for (BpmOperNotifyRecerPo recer : AppUtil.getBean(BpmOperNotifyRecerRepository.class).findByKey("NOTIFY_ID_", po.getId())) {
			// The loop does not stop at a match, so if the user appears in several rows, the last
			// row decides.
			if (recer.getRecerId().equals(userId)) {
				po.setIsRead(recer.getIsRead());
			}
		}
	}
}
