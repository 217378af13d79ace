package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 流程指南：一个流程定义的说明。
 */
public class BpmGuidePo extends AbstractPo {

	private static final long serialVersionUID = 1L;

	private String defId;
	private String context;

	public String getDefId() {
		return defId;
	}

	public void setDefId(String defId) {
		this.defId = defId;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}
}
