/*
 * Reads process models keyed by definition id. remove is the hook that drops a cached model after
 * its definition changes.
 */
package com.lc.ibps.bpmn.api.define;

import java.util.List;

import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;

/**
 * 读取流程模型：按流程定义 id 缓存，定义改变时丢弃。
 */
public interface IBpmDefineReader {

	/** 流程模型；定义不存在时为 null。 */
	<T extends IBpmProcExtendDefine> IBpmProcDefine<T> getBpmProcDefine(String defId);

	IBpmNodeDefine getNode(String defId, String nodeId);

	/** 全部节点（可修改的新列表）。 */
	List<IBpmNodeDefine> findNode(String defId);

	/** 开始节点之后的第一批节点。 */
	List<IBpmNodeDefine> findStartNode(String defId);

	/**
	 * Returns the start event itself, whereas findStartNode gives the nodes that follow it.
	 */
	IBpmNodeDefine getStartEvent(String defId);

	/** 流程定义改变后丢弃缓存。 */
	void remove(String defId);
}
