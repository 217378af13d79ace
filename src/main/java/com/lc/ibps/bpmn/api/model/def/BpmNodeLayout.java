/*
 * Holds one node's box on the diagram: its position and size as doubles, plus its id, name and
 * NodeType.
 */
package com.lc.ibps.bpmn.api.model.def;

import com.lc.ibps.bpmn.api.constant.NodeType;

import lombok.Getter;
import lombok.Setter;

/**
 * 一个节点在流程图中的位置。
 */
@Getter
@Setter
public class BpmNodeLayout {

	private String nodeId;
	private String name;
	private NodeType nodeType;
	private double x;
	private double y;
	private double width;
	private double height;
}
