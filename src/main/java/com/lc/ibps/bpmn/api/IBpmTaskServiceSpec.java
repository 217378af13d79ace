/*
 * Declares the endpoints that agree a task and send it to a chosen node, under /bpm/taskSpec. The
 * plain form and the async form take the same BpmAgreeToDestNodeVo.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.vo.BpmAgreeToDestNodeVo;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 流程任务 同意至指定节点
 */
@RequestMapping("/bpm/taskSpec")
@ResponseBody
public interface IBpmTaskServiceSpec {

	@RequestMapping("/agreeToDestNodeByData")
	APIResult<Void> agreeToDestNodeByData(BpmAgreeToDestNodeVo agreeVo);

	/**
	 * Returns Void like the plain form, so the caller gets no result of the routing itself.
	 */
	@RequestMapping("/agreeToDestNodeByDataAsync")
	APIResult<Void> agreeToDestNodeByDataAsync(BpmAgreeToDestNodeVo agreeVo);
}
