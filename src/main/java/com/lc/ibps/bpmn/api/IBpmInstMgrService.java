/*
 * Write endpoints for process instances under /bpm/inst: save, draft, removal and several ways to
 * start a flow. start, startFlowFromList and startFlowFromEdit each have an Async twin on its own
 * route. The list and edit starts return a String in their APIResult, where the others return
 * none.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.vo.BusDataStartVo;
import com.lc.ibps.bpmn.vo.PreStartVo;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 流程实例 管理服务
 */
@RequestMapping("/bpm/inst")
@ResponseBody
public interface IBpmInstMgrService {

	@RequestMapping("/save")
	APIResult<Void> save(BpmInstPo bpmInstPo);

	@RequestMapping("/saveDraft")
	APIResult<Void> saveDraft(APIRequest request);

	@RequestMapping("/remove")
	APIResult<Void> remove(String[] ids);

	@RequestMapping("/start")
	APIResult<Void> start(APIRequest request);

	/**
	 * If the work leaves the request thread, ContextUtil finds no request headers there, so the
	 * user has to be set with ContextUtil.setCurrentUserId.
	 */
	@RequestMapping("/startAsync")
	APIResult<Void> startAsync(APIRequest request);

	@RequestMapping("/startOutgoing")
	APIResult<Void> startOutgoing(PreStartVo preStartVo);

	@RequestMapping("/startFlowFromList")
	APIResult<String> startFlowFromList(String[] ids, String formKey, String defKey);

	@RequestMapping("/startFlowFromListAsync")
	APIResult<String> startFlowFromListAsync(String[] ids, String formKey, String defKey);

	@RequestMapping("/startFlowFromEdit")
	APIResult<String> startFlowFromEdit(BusDataStartVo busDataStartVo);

	@RequestMapping("/startFlowFromEditAsync")
	APIResult<String> startFlowFromEditAsync(BusDataStartVo busDataStartVo);
}
