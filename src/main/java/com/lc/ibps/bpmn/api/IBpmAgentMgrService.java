/*
 * Write endpoints under /bpm/agent. Besides save and remove, setEnable takes a record id and an
 * enabled flag that arrives as a String rather than a Boolean.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmAgentPo;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 流程代理 管理服务
 */
@RequestMapping("/bpm/agent")
@ResponseBody
public interface IBpmAgentMgrService {

	@RequestMapping("/save")
	APIResult<Void> save(BpmAgentPo bpmAgentPo);

	@RequestMapping("/remove")
	APIResult<Void> remove(String[] ids);

	@RequestMapping("/setEnable")
	APIResult<Void> setEnable(String id, String isEnabled);
}
