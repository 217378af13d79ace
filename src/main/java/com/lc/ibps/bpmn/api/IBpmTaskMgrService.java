/*
 * Write and action endpoints for process tasks under /bpm/task. They cover saving and removing
 * tasks, completing them singly or in batch, adding signers, ending the process, assigning users,
 * locking, and suspending or recovering the process. They also cover the approval actions agree,
 * save, revoke, oppose, abandon and trigger, plus three reject variants. Many actions have an
 * Async twin on its own route with the same argument type. Every method returns APIResult<Void>,
 * so a result carries only success or failure.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.persistence.model.DoAddSignTaskVo;
import com.lc.ibps.bpmn.vo.BpmActionAbandonVo;
import com.lc.ibps.bpmn.vo.BpmActionAgreeVo;
import com.lc.ibps.bpmn.vo.BpmActionOpposeBatchVo;
import com.lc.ibps.bpmn.vo.BpmActionOpposeVo;
import com.lc.ibps.bpmn.vo.BpmActionRejectPreviousVo;
import com.lc.ibps.bpmn.vo.BpmActionRejectStarterVo;
import com.lc.ibps.bpmn.vo.BpmActionRejectVo;
import com.lc.ibps.bpmn.vo.BpmActionRevokeVo;
import com.lc.ibps.bpmn.vo.BpmActionSaveVo;
import com.lc.ibps.bpmn.vo.BpmActionTriggerVo;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 流程任务 管理服务
 */
@RequestMapping("/bpm/task")
@ResponseBody
public interface IBpmTaskMgrService {

	/**
	 * There are two save overloads: this one at /save takes a BpmTaskPo, and the one at
	 * /action/save takes a BpmActionSaveVo. The routes, not the Java signatures, decide which one
	 * a client reaches.
	 */
	@RequestMapping("/save")
	APIResult<Void> save(BpmTaskPo bpmTaskPo);

	@RequestMapping("/remove")
	APIResult<Void> remove(String[] ids);

	@RequestMapping("/completeBatch")
	APIResult<Void> completeBatch(APIRequest request);

	@RequestMapping("/completeBatchAsync")
	APIResult<Void> completeBatchAsync(APIRequest request);

	@RequestMapping("/complete")
	APIResult<Void> complete(APIRequest request);

	/**
	 * If an Async variant runs its work off the request thread, ContextUtil finds no X-User-Id
	 * header there, so the user has to be set with ContextUtil.setCurrentUserId.
	 */
	@RequestMapping("/completeAsync")
	APIResult<Void> completeAsync(APIRequest request);

	@RequestMapping("/doAddSignTask")
	APIResult<Void> doAddSignTask(DoAddSignTaskVo doAddSignTaskVo);

	@RequestMapping("/doEndProcess")
	APIResult<Void> doEndProcess(String taskId, String messageType, String endReason);

	/**
	 * Takes task ids and user ids as two separate arrays rather than as pairs.
	 */
	@RequestMapping("/assignee")
	APIResult<Void> assignee(String[] taskIdArr, String[] userIdArr);

	@RequestMapping("/lock")
	APIResult<Void> lock(String taskId);

	@RequestMapping("/unlock")
	APIResult<Void> unlock(String taskId);

	@RequestMapping("/suspendProcess")
	APIResult<Void> suspendProcess(String taskId);

	@RequestMapping("/recoverProcess")
	APIResult<Void> recoverProcess(String taskId);

	/**
	 * Unlike assignee and remove, the batch suspend and recover routes take all task ids as one
	 * String.
	 */
	@RequestMapping("/batchSuspendProcess")
	APIResult<Void> batchSuspendProcess(String taskIds);

	@RequestMapping("/batchRecoverProcess")
	APIResult<Void> batchRecoverProcess(String taskIds);

	@RequestMapping("/agree")
	APIResult<Void> agree(BpmActionAgreeVo agreeVo);

	@RequestMapping("/agreeAsync")
	APIResult<Void> agreeAsync(BpmActionAgreeVo agreeVo);

	@RequestMapping("/action/save")
	APIResult<Void> save(BpmActionSaveVo saveVo);

	/**
	 * The Async twin of /action/save sits at /saveAsync, not at /action/saveAsync.
	 */
	@RequestMapping("/saveAsync")
	APIResult<Void> saveAsync(BpmActionSaveVo saveVo);

	@RequestMapping("/revoke")
	APIResult<Void> revoke(BpmActionRevokeVo revokeVo);

	@RequestMapping("/revokeAsync")
	APIResult<Void> revokeAsync(BpmActionRevokeVo revokeVo);

	@RequestMapping("/oppose")
	APIResult<Void> oppose(BpmActionOpposeVo opposeVo);

	@RequestMapping("/opposeAsync")
	APIResult<Void> opposeAsync(BpmActionOpposeVo opposeVo);

	/**
	 * The batch oppose takes its own BpmActionOpposeBatchVo rather than an array of
	 * BpmActionOpposeVo.
	 */
	@RequestMapping("/opposeBatch")
	APIResult<Void> opposeBatch(BpmActionOpposeBatchVo opposeBatchVo);

	@RequestMapping("/opposeBatchAsync")
	APIResult<Void> opposeBatchAsync(BpmActionOpposeBatchVo opposeBatchVo);

	@RequestMapping("/abandon")
	APIResult<Void> abandon(BpmActionAbandonVo abandonVo);

	@RequestMapping("/abandonAsync")
	APIResult<Void> abandonAsync(BpmActionAbandonVo abandonVo);

	@RequestMapping("/trigger")
	APIResult<Void> trigger(BpmActionTriggerVo triggerVo);

	@RequestMapping("/triggerAsync")
	APIResult<Void> triggerAsync(BpmActionTriggerVo triggerVo);

	@RequestMapping("/reject")
	APIResult<Void> reject(BpmActionRejectVo rejectVo);

	@RequestMapping("/rejectAsync")
	APIResult<Void> rejectAsync(BpmActionRejectVo rejectVo);

	@RequestMapping("/rejectToStarter")
	APIResult<Void> rejectToStarter(BpmActionRejectStarterVo rejectStarterVo);

	@RequestMapping("/rejectToStarterAsync")
	APIResult<Void> rejectToStarterAsync(BpmActionRejectStarterVo rejectStarterVo);

	@RequestMapping("/rejectToPrevious")
	APIResult<Void> rejectToPrevious(BpmActionRejectPreviousVo rejectPreviousVo);

	@RequestMapping("/rejectToPreviousAsync")
	APIResult<Void> rejectToPreviousAsync(BpmActionRejectPreviousVo rejectPreviousVo);
}
