/*
 * A value built with both fields at once. BpmProcStatusService returns one of these per node id.
 */
package com.lc.ibps.bpmn.api.model.image;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 流程图中一个节点的样式：状态与边框颜色。
 */
@Getter
@AllArgsConstructor
public class FlowImageStyle {

	private String status;
	private String borderColor;
}
