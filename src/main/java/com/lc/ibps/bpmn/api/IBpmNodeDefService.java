/*
 * A single read endpoint under /bpm/nodeDef that returns node definitions for a process definition
 * id and a node id.
 */
package com.lc.ibps.bpmn.api;

import java.util.List;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 流程节点 查询服务
 */
@RequestMapping("/bpm/nodeDef")
@ResponseBody
public interface IBpmNodeDefService {

	@RequestMapping("/getOutgoingNodes")
	APIResult<List<IBpmNodeDefine>> getOutgoingNodes(String procDefId, String nodeId);
}
