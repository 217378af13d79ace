/*
 * A candidate identity with an id, type and name. Jackson reads it into DefaultBpmIdentity,
 * because an interface cannot be built directly.
 */
package com.lc.ibps.bpmn.api.model.identity;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.lc.ibps.bpmn.model.DefaultBpmIdentity;

/**
 * 流程候选人：一个用户（employee）或一个组（org、role、position、group）。
 */
@JsonDeserialize(as = DefaultBpmIdentity.class)
public interface BpmIdentity {

	String getId();

	String getType();

	String getName();
}
