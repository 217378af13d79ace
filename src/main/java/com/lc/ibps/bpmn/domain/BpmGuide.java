/*
 * Saves a guide as an upsert keyed by process definition: the existing guide's id is reused, so
 * each definition keeps a single guide.
 */
package com.lc.ibps.bpmn.domain;

import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.bpmn.persistence.entity.BpmGuidePo;
import com.lc.ibps.bpmn.repository.BpmGuideRepository;

/**
 * 流程指南：一个流程定义只有一份指南，按定义保存时更新已有的那份。
 */
public class BpmGuide extends AbstractDomain<BpmGuidePo> {

	@Override
	public void save() {
		BpmGuidePo exist = this.<BpmGuideRepository>repository().getByDefId(getData().getDefId());
		if (exist != null) {
			// Copying the stored id points the save below at that existing record.
			getData().setId(exist.getId());
		}
		super.save();
	}
}
