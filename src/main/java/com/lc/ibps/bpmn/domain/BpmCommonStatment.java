/*
 * Domain for common phrases, adding the switch of a user's default phrase per action.
 */
package com.lc.ibps.bpmn.domain;

import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.bpmn.persistence.entity.BpmCommonStatmentPo;
import com.lc.ibps.bpmn.repository.BpmCommonStatmentRepository;

/**
 * 常用语。
 */
public class BpmCommonStatment extends AbstractDomain<BpmCommonStatmentPo> {

	/** 设为默认：同一用户同一动作只有一条默认常用语。 */
	public void setDefault() {
		BpmCommonStatmentPo po = getData();
		BpmCommonStatmentRepository repository = repository();
		// Current defaults for the same action and creator are cleared first, which may include
		// this row. This row is set last, so it ends as the only default for that pair.
		for (BpmCommonStatmentPo other : repository.findByParams(po.getAction(), po.getCreateBy(), null, "Y")) {
			other.setIsDefault("N");
			repository.update(other);
		}
		po.setIsDefault("Y");
		repository.update(po);
	}
}
