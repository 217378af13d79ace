package com.lc.ibps.bpmn.model;

import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;

public class DefaultBpmIdentity implements BpmIdentity {

	private String id;
	private String type;

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
