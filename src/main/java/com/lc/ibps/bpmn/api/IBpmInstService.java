/*
 * Read endpoints for process instances under /bpm/inst. They cover paged queries, lookup by id or
 * by definition and business key, start-form and form data, approval history, flow images and an
 * action status. Several routes return loosely typed Map<String, Object> results rather than
 * entity types.
 */
package com.lc.ibps.bpmn.api;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.model.FlowHistoryVo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 流程实例 查询服务
 */
@RequestMapping("/bpm/inst")
@ResponseBody
public interface IBpmInstService {

	@RequestMapping("/query")
	APIResult<APIPageList<BpmInstPo>> query(APIRequest request);

	@RequestMapping("/get")
	APIResult<BpmInstPo> get(String id);

	@RequestMapping("/toStart")
	APIResult<Map<String, Object>> toStart(String defId, String defKey, String proInstId);

	@RequestMapping("/getFormData")
	APIResult<Map<String, Object>> getFormData(String defId, String proInstId);

	@RequestMapping("/instFormInfo")
	APIResult<Map<String, Object>> instFormInfo(String instId);

	@RequestMapping("/flowHistory")
	APIResult<List<IBpmTaskApproval>> flowHistory(FlowHistoryVo flowHistoryVo);

	@RequestMapping("/flowHistorySign")
	APIResult<List<IBpmTaskApproval>> flowHistorySign(String batch);

	/**
	 * Unlike the other history routes, returns a nested List of IBpmTaskApproval lists.
	 */
	@RequestMapping("/flowHistoryCallSub")
	APIResult<List<List<IBpmTaskApproval>>> flowHistoryCallSub(String procInstanceId, String nodeId);

	@RequestMapping("/flowImage")
	APIResult<Map<String, Object>> flowImage(String id, String defKey, String bizKey);

	/**
	 * ignoreInstIdNull is a primitive boolean, so it can never be null, unlike the Boolean
	 * parameters in other interfaces here.
	 */
	@RequestMapping("/flowImageXml")
	APIResult<Map<String, Object>> flowImageXml(String instId, String defId, String defKey, String bizKey, String taskId, boolean ignoreInstIdNull);

	@RequestMapping("/getByDefKeyBizKey")
	APIResult<IBpmProcInst> getByDefKeyBizKey(String defKey, String bizKey);

	/**
	 * Keyed by the business key alone, not by an instance id.
	 */
	@RequestMapping("/getActionStatus")
	APIResult<String> getActionStatus(String bizKey);
}
