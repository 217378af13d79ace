/*
 * Reads and saves a user's common phrases through the repository, delegating the writing to the
 * domain object's save and setDefault.
 */
package com.lc.ibps.bpmn.service;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.domain.BpmCommonStatment;
import com.lc.ibps.bpmn.persistence.entity.BpmCommonStatmentPo;
import com.lc.ibps.bpmn.repository.BpmCommonStatmentRepository;

/**
 * 常用语服务。
 */
@Service
public class BpmCommonStatmentService {

	@Resource
	private BpmCommonStatmentRepository bpmCommonStatmentRepository;

	/** 用户在某动作下的默认常用语，没有时为 null。 */
	public BpmCommonStatmentPo getDefault(String actionKey, String userId) {
		// Filters by action, user and default flag 'Y', passing null for the third criterion; if
		// several match, the first returned wins.
		List<BpmCommonStatmentPo> list = bpmCommonStatmentRepository.findByParams(actionKey, userId, null, "Y");
		return list.isEmpty() ? null : list.get(0);
	}

	/** 保存常用语；设为默认时取代该用户该动作原来的默认常用语。返回结果消息。 */
	public String save(BpmCommonStatmentPo po) {
		// An empty id, or an id with no stored row, is treated as a new phrase.
		BpmCommonStatmentPo old = StringUtil.isEmpty(po.getId()) ? null : bpmCommonStatmentRepository.get(po.getId());
		boolean isNew = old == null;
		// Updates keep the stored creation time, so saving again does not reset it.
		po.setCreateTime(isNew ? new Date() : old.getCreateTime());
		BpmCommonStatment domain = bpmCommonStatmentRepository.newInstance(po);
		domain.save();
		// Default marking runs after save, and only when the flag is exactly 'Y'.
		if ("Y".equals(po.getIsDefault())) {
			domain.setDefault();
		}
		return isNew ? "添加常用语成功" : "更新常用语成功";
	}
}
