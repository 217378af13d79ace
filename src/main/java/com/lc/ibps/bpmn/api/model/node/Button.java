/*
 * A mutable holder for a button's alias and name. The no-argument constructor lets frameworks
 * create it and fill it through setters.
 */
package com.lc.ibps.bpmn.api.model.node;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 节点上的按钮：alias 为动作（如 agree、reject），name 为显示的名称。
 */
@Getter
@Setter
@NoArgsConstructor
public class Button {

	private String alias;
	private String name;

	public Button(String alias, String name) {
		this.alias = alias;
		this.name = name;
	}
}
