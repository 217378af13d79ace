/*
 * Fixed once built: the all-args constructor sets key, name and color, and only getters are
 * generated.
 */
package com.lc.ibps.bpmn.api.model.image;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 流程图中一种节点状态的名称与颜色。
 */
@Getter
@AllArgsConstructor
public class BpmProcessStatusColor {

	private String key;
	private String name;
	private String color;
}
