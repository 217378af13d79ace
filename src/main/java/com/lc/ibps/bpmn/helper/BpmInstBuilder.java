/*
 * Fills each instance's creator name from its createBy user id, changing the objects in the list
 * in place.
 */
package com.lc.ibps.bpmn.helper;

import java.util.List;

import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.utils.PartyUtil;

/**
 * 填充流程实例的显示信息：发起人姓名。
 */
public class BpmInstBuilder {

	public static void build(List<BpmInstPo> list) {
		for (BpmInstPo po : list) {
			po.setCreator(PartyUtil.getFullname(po.getCreateBy()));
		}
	}
}
