/*
 * Write endpoints under /bpm/agentCondition. The query interface shares this base path but uses
 * /query and /get, so /save and /remove clash with no route there.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmAgentConditionPo;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 流程代理条件 管理服务
 */
@RequestMapping("/bpm/agentCondition")
@ResponseBody
public interface IBpmAgentConditionMgrService {

	@RequestMapping("/save")
	APIResult<Void> save(BpmAgentConditionPo bpmAgentConditionPo);

	@RequestMapping("/remove")
	APIResult<Void> remove(String[] ids);
}
