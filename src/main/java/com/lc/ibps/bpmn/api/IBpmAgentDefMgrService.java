/*
 * Write endpoints under /bpm/agentDef. They share that base path with the read interface, whose
 * /query and /get routes differ from /save and /remove.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmAgentDefPo;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 流程代理定义 管理服务
 */
@RequestMapping("/bpm/agentDef")
@ResponseBody
public interface IBpmAgentDefMgrService {

	@RequestMapping("/save")
	APIResult<Void> save(BpmAgentDefPo bpmAgentDefPo);

	@RequestMapping("/remove")
	APIResult<Void> remove(String[] ids);
}
