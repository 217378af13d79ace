package com.lc.ibps.bpmn.domain;

import java.util.List;

import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;

public class BpmTask extends AbstractDomain<BpmTaskPo> {

	/** 这些流程定义的记录改到分类 typeId 下。 */
	public void updateTypeIdByDefId(String typeId, List<String> defIds) {
		repository().updateByKeys("TYPE_ID_", typeId, "PROC_DEF_ID_", defIds);
	}
}
