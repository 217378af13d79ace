/*
 * Read endpoints under /bpm/agentCondition. query maps an APIRequest to an APIPageList of
 * BpmAgentConditionPo, and get maps an id to one record, each wrapped in APIResult.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmAgentConditionPo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 流程代理条件 查询服务
 */
@RequestMapping("/bpm/agentCondition")
@ResponseBody
public interface IBpmAgentConditionService {

	@RequestMapping("/query")
	APIResult<APIPageList<BpmAgentConditionPo>> query(APIRequest request);

	@RequestMapping("/get")
	APIResult<BpmAgentConditionPo> get(String id);
}
