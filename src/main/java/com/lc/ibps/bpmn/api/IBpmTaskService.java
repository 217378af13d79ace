/*
 * Declares the task endpoints under /bpm/task: listing and fetching tasks, preparing what each
 * action needs, and submitting decisions. The to* methods take a task id and return a map of
 * values rather than a typed object. agreeData, agreeBatch and agreeBatchAsync submit decisions
 * and return no payload. nodeApproval and nodeExecutor read the approval records and executors of
 * one node in an instance.
 */
package com.lc.ibps.bpmn.api;

import java.util.Map;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.vo.BpmActionAgreeBatchVo;
import com.lc.ibps.bpmn.vo.BpmTaskAgreeDataVo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 流程任务 查询服务
 */
@RequestMapping("/bpm/task")
@ResponseBody
public interface IBpmTaskService {

	/**
	 * Paging, filters and sorting all travel inside the APIRequest.
	 */
	@RequestMapping("/query")
	APIResult<APIPageList<BpmTaskPo>> query(APIRequest request);

	@RequestMapping("/get")
	APIResult<BpmTaskPo> get(String id);

	@RequestMapping("/doNext")
	APIResult<Map<String, Object>> doNext(String taskId);

	@RequestMapping("/toStart")
	APIResult<Map<String, Object>> toStart(String taskId);

	@RequestMapping("/getFormData")
	APIResult<Map<String, Object>> getFormData(String taskId, String actionEntry);

	/**
	 * Both toAgreeDialog and toAgree take an actionName besides the task id, unlike the reject
	 * variants, which take only the task id.
	 */
	@RequestMapping("/toAgreeDialog")
	APIResult<Map<String, Object>> toAgreeDialog(String taskId, String actionName);

	@RequestMapping("/toAgree")
	APIResult<Map<String, Object>> toAgree(String taskId, String actionName);

	@RequestMapping("/toReject")
	APIResult<Map<String, Object>> toReject(String taskId);

	@RequestMapping("/toRejectStarter")
	APIResult<Map<String, Object>> toRejectStarter(String taskId);

	@RequestMapping("/toRejectToPrevious")
	APIResult<Map<String, Object>> toRejectToPrevious(String taskId);

	@RequestMapping("/toRejectToStart")
	APIResult<Map<String, Object>> toRejectToStart(String taskId);

	@RequestMapping("/toAddSignTask")
	APIResult<Map<String, Object>> toAddSignTask(String taskId);

	@RequestMapping("/toEndProcess")
	APIResult<Map<String, Object>> toEndProcess(String taskId);

	@RequestMapping("/flowImage")
	APIResult<Map<String, Object>> flowImage(String id);

	/**
	 * Takes four plain string identifiers, which together place one node of one instance.
	 */
	@RequestMapping("/nodeApproval")
	APIResult<Map<String, Object>> nodeApproval(String taskId, String instId, String bizKey, String nodeId);

	@RequestMapping("/nodeExecutor")
	APIResult<Map<String, Object>> nodeExecutor(String instId, String nodeId, String approvalId);

	@RequestMapping("/agreeData")
	APIResult<Void> agreeData(BpmTaskAgreeDataVo bpmActionAgreeDataVo);

	/**
	 * Takes a batch value object, so several tasks can be agreed in one call.
	 */
	@RequestMapping("/agreeBatch")
	APIResult<Void> agreeBatch(BpmActionAgreeBatchVo agreeBatchVo);

	/**
	 * Takes the same batch value object as agreeBatch. In this interface the two differ only by
	 * path.
	 */
	@RequestMapping("/agreeBatchAsync")
	APIResult<Void> agreeBatchAsync(BpmActionAgreeBatchVo agreeBatchVo);

	/**
	 * Has the same request and result types as query. The user it filters by must travel inside
	 * the APIRequest, because there is no separate parameter for it.
	 */
	@RequestMapping("/queryByUserId")
	APIResult<APIPageList<BpmTaskPo>> queryByUserId(APIRequest request);
}
