/*
 * Read endpoints under /bpm/agentDef. query returns an APIPageList of BpmAgentDefPo for an
 * APIRequest, and get returns one record by id, both inside an APIResult.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmAgentDefPo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 流程代理定义 查询服务
 */
@RequestMapping("/bpm/agentDef")
@ResponseBody
public interface IBpmAgentDefService {

	@RequestMapping("/query")
	APIResult<APIPageList<BpmAgentDefPo>> query(APIRequest request);

	@RequestMapping("/get")
	APIResult<BpmAgentDefPo> get(String id);
}
