/*
 * Fills operation log records in place with a type label and the creator's name.
 */
package com.lc.ibps.bpmn.builder;

import java.util.List;

import com.lc.ibps.bpmn.api.constant.BpmOperTypeEnum;
import com.lc.ibps.bpmn.persistence.entity.BpmOperLogPo;
import com.lc.ibps.bpmn.utils.PartyUtil;

/**
 * 填充操作日志的显示信息：操作类型名、操作人姓名。
 */
public class BpmOperLogBuilder {

	public static void build(List<BpmOperLogPo> list) {
		for (BpmOperLogPo po : list) {
			build(po);
		}
	}

	public static void build(BpmOperLogPo po) {
		if (po == null) {
			return;
		}
		BpmOperTypeEnum type = BpmOperTypeEnum.fromKey(po.getOperType());
		// Falls back to the raw key when fromKey finds no constant, so a key "foo" shows as "foo".
		// A null key also leaves the label null.
		po.setOperTypeName(type == null ? po.getOperType() : type.getValue());
		po.setCreateByName(PartyUtil.getFullname(po.getCreateBy()));
	}
}
