/*
 * Returns one FlowImageStyle per node id, so a diagram can colour each node by its status.
 */
package com.lc.ibps.bpmn.api.service;

import java.util.Map;

import com.lc.ibps.bpmn.api.model.image.FlowImageStyle;

/**
 * 实例中各节点的状态（流程图着色）。
 */
public interface BpmProcStatusService {

	Map<String, FlowImageStyle> getProcInstStatus(String instId);
}
