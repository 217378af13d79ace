/*
 * Plain identity value with id, type and name; the reminder job fills id and type from task
 * candidates.
 */
package com.lc.ibps.bpmn.model;

import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DefaultBpmIdentity implements BpmIdentity {

	private String id;
	private String type;
	private String name;
}
