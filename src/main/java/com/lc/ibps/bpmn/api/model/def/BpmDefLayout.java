/*
 * Carries a definition's diagram size and node boxes for drawing. When built for a task, it also
 * carries the task markers.
 */
package com.lc.ibps.bpmn.api.model.def;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 流程图布局：图的大小与各节点的位置（来自 BPMN 的图形信息）。
 */
@Getter
@Setter
public class BpmDefLayout {

	private String defId;
	private String name;
	private double width;
	private double height;
	/**
	 * Starts as an empty list, so callers can add nodes without a null check.
	 */
	private List<BpmNodeLayout> listLayout = new ArrayList<BpmNodeLayout>();
	/** 任务的流程图：任务所在节点，当前用户能否处理该任务 */
	private String curNodeId;
	private boolean canAct;
}
