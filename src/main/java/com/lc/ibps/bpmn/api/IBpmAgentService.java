/*
 * Read endpoints under /bpm/agent, paired with the write interface on the same base path. query
 * returns an APIPageList of BpmAgentPo for an APIRequest, and get returns one record by id.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmAgentPo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 流程代理 查询服务
 */
@RequestMapping("/bpm/agent")
@ResponseBody
public interface IBpmAgentService {

	@RequestMapping("/query")
	APIResult<APIPageList<BpmAgentPo>> query(APIRequest request);

	@RequestMapping("/get")
	APIResult<BpmAgentPo> get(String id);
}
