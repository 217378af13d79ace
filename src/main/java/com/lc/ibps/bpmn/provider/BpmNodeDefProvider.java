/*
 * Service endpoint that answers which real nodes follow a given node in a process definition. It
 * reads the node through IBpmDefineReader, then walks its outgoing list. Every exclusive,
 * inclusive or parallel gateway is replaced, recursively, by that gateway's own successors.
 * Errors, including an unknown node, are caught and reported in the APIResult with the BPMN error
 * code rather than thrown.
 */
package com.lc.ibps.bpmn.provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestParam;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.bpmn.api.IBpmNodeDefService;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

/**
 * <pre>
 * 描述：流程节点 服务类
 * </pre>
 */
@Api(tags = "流程节点", value = "流程节点")
@Service
public class BpmNodeDefProvider extends GenericProvider implements IBpmNodeDefService {

	@Resource
	private IBpmDefineReader bpmDefineReader;

	@ApiOperation(value = "节点的后续节点", notes = "节点的后续节点（越过网关）")
	@Override
	public APIResult<List<IBpmNodeDefine>> getOutgoingNodes(
			@ApiParam(name = "procDefId", value = "流程定义id", required = true) @RequestParam(name = "procDefId", required = true) String procDefId,
			@ApiParam(name = "nodeId", value = "节点id", required = true) @RequestParam(name = "nodeId", required = true) String nodeId) {
		APIResult<List<IBpmNodeDefine>> result = new APIResult<List<IBpmNodeDefine>>();
		try {
			IBpmNodeDefine node = bpmDefineReader.getNode(procDefId, nodeId);
			if (node == null) {
				// Turns a missing node into a BaseException, so the catch below reports it the
				// same way as reader failures.
				throw new BaseException("流程节点不存在：" + nodeId);
			}
			result.setData(outgoing(node.getOutgoingNodeList()));
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * Depth-first flattening in list order. For A -> exclusive gateway -> (B, parallel gateway ->
	 * (C, D)), the result is [B, C, D]. Non-gateway nodes stop the descent, and a node reached
	 * through two gateway branches appears twice.
	 */
	private static List<IBpmNodeDefine> outgoing(List<IBpmNodeDefine> nodes) {
		List<IBpmNodeDefine> list = new ArrayList<IBpmNodeDefine>();
		for (IBpmNodeDefine node : nodes) {
			boolean gateway = NodeType.EXCLUSIVEGATEWAY.equals(node.getType()) || NodeType.INCLUSIVEGATEWAY.equals(node.getType())
					|| NodeType.PARALLELGATEWAY.equals(node.getType());
			list.addAll(gateway ? outgoing(node.getOutgoingNodeList()) : Collections.singletonList(node));
		}
		return list;
	}
}
