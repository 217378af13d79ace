/*
 * Base for persistent entities: a string id, plus JSON serialization of the whole object through
 * JacksonUtil.
 */
package com.lc.ibps.base.framework.persistence.entity;

import java.io.Serializable;

import com.lc.ibps.base.core.util.JacksonUtil;

/**
 * 实体基类：主键 id（列 ID_）。其余属性按命名规则对应到列：delegatorId 对应 DELEGATOR_ID_。
 */
public abstract class AbstractPo implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String toJsonString() {
		return JacksonUtil.toJsonString(this);
	}
}
