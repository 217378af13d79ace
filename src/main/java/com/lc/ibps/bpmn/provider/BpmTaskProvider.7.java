package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.monitor.StopWatchUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.bpmn.api.IBpmTaskMgrService;
import com.lc.ibps.bpmn.api.IBpmTaskService;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.exception.HandlingTaskException;
import com.lc.ibps.bpmn.api.exception.LockedTaskException;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.exception.SuspendException;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.vo.BpmActionAgreeVo;
import com.lc.ibps.bpmn.vo.BpmActionOpposeBatchVo;
import com.lc.ibps.bpmn.vo.BpmActionOpposeVo;
import com.lc.ibps.bpmn.vo.BpmActionRevokeVo;
import com.lc.ibps.bpmn.vo.BpmActionSaveVo;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import javax.annotation.Resource;

import org.slf4j.event.Level;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * Service entry points for workflow task actions such as agree, save, revoke
 * and oppose, both synchronous and asynchronous.
 */
@Api(tags = { "流程任务" }, value = "流程任务控制类")
@Service
public class BpmTaskProvider extends GenericProvider implements IBpmTaskService, IBpmTaskMgrService {

	@Resource
	private BpmTaskActionService bpmTaskActionService;

	// Hands the task to finishTaskAsync and returns at once. No validation runs first, and every
	// failure maps to the generic ERROR_BPMN_TASK code. The success message only means the
	// hand-off did not throw.
	@Override
	@ApiOperation(value = "流程动作-异步同意", notes = "流程动作-异步同意", hidden = true, extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	public APIResult<Void> agreeAsync(@ApiParam(name = "agreeVo", value = "同意动作参数对象", required = true) @RequestBody(required = true) BpmActionAgreeVo agreeVo) {
		APIResult<Void> apiResult = new APIResult<Void>();

		try {
			IbpsTaskFinishCmd cmd = getCmd(agreeVo.getTaskId(), null, agreeVo.getActionName(), null, agreeVo.getOpinion(), agreeVo.getData(), agreeVo.getNodeUsers(), null, null, agreeVo.getVersion(), agreeVo.getDirectHandlerSign(), null, agreeVo.getDestination(),
					agreeVo.getVariableMap());
			// Logged before any validation, so rejected requests also appear here.
			logger.info("complete:" + cmd.getTaskId());
			// 完成任务
			bpmTaskActionService.finishTaskAsync(cmd);
			apiResult.setMessage("任务提交成功");
		} catch (Exception e) {
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return apiResult;
	}

	// Saves form data without moving the task on: the action is fixed to the SAVE node status,
	// with no opinion, node users or destination, and version 0. Validation, lock and timing wrap
	// the call as in revoke.
	@Override
	@ApiOperation(value = "流程动作-保存", notes = "流程动作-保存", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	public APIResult<Void> save(@ApiParam(name = "saveVo", value = "保存动作参数对象", required = true) @RequestBody(required = true) BpmActionSaveVo saveVo) {
		APIResult<Void> apiResult = new APIResult<Void>();

		// Declared outside the try so the finally block can always reach it, even when getCmd or
		// validationForCount throws and it is still null.
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		// A fresh id per call keeps this call's stopwatch apart from concurrent requests on other
		// threads.
		String localId = UniqueIdUtil.getId();
		String step = "stop watch agree";
		StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "getCmd");

		try {
			IbpsTaskFinishCmd cmd = getCmd(saveVo.getTaskId(), null, NodeStatus.SAVE.getKey(), null, null, saveVo.getData(), null, null, null, 0, null, null, null, saveVo.getVariableMap());
			logger.info("complete:" + cmd.getTaskId());

			// Validation runs before finishTask, so a rejected request never reaches the task
			// action service.
			StopWatchUtil.stopAndStartNewLocal(localId, step, "validationForCount");
			validator = validationForCount(cmd);
			validation(validator, cmd.getTaskId());

			StopWatchUtil.stopAndStartNewLocal(localId, step, "finishTask");
			// 完成任务
			bpmTaskActionService.finishTask(cmd);

			apiResult.setMessage("任务保存成功");
		} catch (LockedTaskException e) {
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
		} catch (SuspendException e) {
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
		} catch (PermissionException e) {
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
		} catch (NoTaskException e) {
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
		} catch (HandlingTaskException e) {
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
		} catch (Exception e) {
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}finally {
			// 运行完成后,清理变量。
			HandlerValidationUtil.processAfterInvoke(validator);

			// Placed in finally so the local stopwatch is closed and printed even when the call
			// fails.
			StopWatchUtil.stopAndPrintLocal(localId, step);
		}

		// Failures are reported through the result's state code rather than thrown, so callers
		// must check the result instead of relying on an exception.
		return apiResult;
	}

	// Asynchronous counterpart of save. It has the same fixed SAVE action and version 0, but no
	// validation or stopwatch, and only the generic error code.
	@Override
	@ApiOperation(value = "流程动作-异步保存", notes = "流程动作-异步保存", hidden = true, extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	public APIResult<Void> saveAsync(@ApiParam(name = "saveVo", value = "保存动作参数对象", required = true) @RequestBody(required = true) BpmActionSaveVo saveVo) {
		APIResult<Void> apiResult = new APIResult<Void>();

		try {
			IbpsTaskFinishCmd cmd = getCmd(saveVo.getTaskId(), null, NodeStatus.SAVE.getKey(), null, null, saveVo.getData(), null, null, null, 0, null, null, null, saveVo.getVariableMap());
			logger.info("complete:" + cmd.getTaskId());
			// 完成任务
			bpmTaskActionService.finishTaskAsync(cmd);
			apiResult.setMessage("任务提交成功");
		} catch (Exception e) {
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return apiResult;
	}

	// Synchronous revoke. Unlike revokeAsync, it passes the back-hand mode from the request into
	// the command.
	@Override
	@ApiOperation(value = "流程动作-撤销", notes = "流程动作-撤销", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	public APIResult<Void> revoke(@ApiParam(name = "revokeVo", value = "撤销动作参数对象", required = true) @RequestBody(required = true) BpmActionRevokeVo revokeVo) {
		APIResult<Void> apiResult = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;

		String localId = UniqueIdUtil.getId();
		String step = "stop watch revoke";
		StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "getCmd");

		try {
			// getCmd takes positional arguments. The first is a single task id and the second a
			// comma-separated id list, so exactly one of the two is set per call.
			IbpsTaskFinishCmd cmd = getCmd(revokeVo.getTaskId(), null, revokeVo.getActionName(), null, revokeVo.getOpinion(), null, null, null, null, 0, null, revokeVo.getBackHandMode(), revokeVo.getDestination(), revokeVo.getVariableMap());
			logger.info("complete:" + cmd.getTaskId());

			StopWatchUtil.stopAndStartNewLocal(localId, step, "validationForCount");
			validator = validationForCount(cmd);
			validation(validator, cmd.getTaskId());

			StopWatchUtil.stopAndStartNewLocal(localId, step, "finishTask");
			// 完成任务
			bpmTaskActionService.finishTask(cmd);
			apiResult.setMessage("任务办理成功");
		} catch (LockedTaskException e) {
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
		} catch (SuspendException e) {
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
		} catch (PermissionException e) {
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
		} catch (NoTaskException e) {
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
		} catch (HandlingTaskException e) {
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
		} catch (Exception e) {
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		} finally {
			// 运行完成后,清理变量。
			HandlerValidationUtil.processAfterInvoke(validator);

			StopWatchUtil.stopAndPrintLocal(localId, step);
		}
		return apiResult;

	}

	// Asynchronous revoke. The back-hand mode argument is passed as null here, and failures map
	// only to the generic error code.
	@Override
	@ApiOperation(value = "流程动作-异步撤销", notes = "流程动作-异步撤销", hidden = true, extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	public APIResult<Void> revokeAsync(@ApiParam(name = "revokeVo", value = "撤销动作参数对象", required = true) @RequestBody(required = true) BpmActionRevokeVo revokeVo) {
		APIResult<Void> apiResult = new APIResult<Void>();

		try {
			IbpsTaskFinishCmd cmd = getCmd(revokeVo.getTaskId(), null, revokeVo.getActionName(), null, revokeVo.getOpinion(), null, null, null, null, 0, null, null, revokeVo.getDestination(), revokeVo.getVariableMap());
			logger.info("complete:" + cmd.getTaskId());
			// 完成任务
			bpmTaskActionService.finishTaskAsync(cmd);
			apiResult.setMessage("任务提交成功");
		} catch (Exception e) {
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return apiResult;
	}

	// Synchronous oppose with the same validation and exception mapping as revoke, but without
	// stopwatch timing.
	@Override
	@ApiOperation(value = "流程动作-反对", notes = "流程动作-反对", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	public APIResult<Void> oppose(@ApiParam(name = "opposeVo", value = "反对动作参数对象", required = true) @RequestBody(required = true) BpmActionOpposeVo opposeVo) {
		APIResult<Void> apiResult = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			IbpsTaskFinishCmd cmd = getCmd(opposeVo.getTaskId(), null, opposeVo.getActionName(), null, opposeVo.getOpinion(), opposeVo.getData(), opposeVo.getNodeUsers(), null, null, opposeVo.getVersion(), opposeVo.getDirectHandlerSign(), null, opposeVo.getDestination(),
					opposeVo.getVariableMap());
			logger.info("complete:" + cmd.getTaskId());

			validator = validationForCount(cmd);
			validation(validator, cmd.getTaskId());

			// 完成任务
			bpmTaskActionService.finishTask(cmd);
			apiResult.setMessage("任务办理成功");
		} catch (LockedTaskException e) {
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
		} catch (SuspendException e) {
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
		} catch (PermissionException e) {
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
		} catch (NoTaskException e) {
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
		} catch (HandlingTaskException e) {
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
		} catch (Exception e) {
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		} finally {
			// 运行完成后,清理变量。
			HandlerValidationUtil.processAfterInvoke(validator);
		}

		return apiResult;
	}

	// Asynchronous oppose. No validation runs, and only the generic error code is produced.
	@Override
	@ApiOperation(value = "流程动作-异步反对", notes = "流程动作-异步反对", hidden = true, extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	public APIResult<Void> opposeAsync(@ApiParam(name = "opposeVo", value = "反对动作参数对象", required = true) @RequestBody(required = true) BpmActionOpposeVo opposeVo) {
		APIResult<Void> apiResult = new APIResult<Void>();

		try {
			IbpsTaskFinishCmd cmd = getCmd(opposeVo.getTaskId(), null, opposeVo.getActionName(), null, opposeVo.getOpinion(), opposeVo.getData(), opposeVo.getNodeUsers(), null, null, opposeVo.getVersion(), opposeVo.getDirectHandlerSign(), null, opposeVo.getDestination(),
					opposeVo.getVariableMap());
			logger.info("complete:" + cmd.getTaskId());

			// 完成任务
			bpmTaskActionService.finishTaskAsync(cmd);
			apiResult.setMessage("任务提交成功");
		} catch (Exception e) {
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return apiResult;
	}

	// Opposes several tasks in one command, which carries the list in taskIds and a null single
	// task id.
	@Override
	@ApiOperation(value = "流程动作-批量反对", notes = "流程动作-批量反对", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	public APIResult<Void> opposeBatch(@ApiParam(name = "opposeBatchVo", value = "反对动作参数对象", required = true) @RequestBody(required = true) BpmActionOpposeBatchVo opposeBatchVo) {
		APIResult<Void> apiResult = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			IbpsTaskFinishCmd cmd = getCmd(null, opposeBatchVo.getTaskIds(), opposeBatchVo.getActionName(), null, opposeBatchVo.getOpinion(), opposeBatchVo.getData(), opposeBatchVo.getNodeUsers(), null, null, opposeBatchVo.getVersion(), opposeBatchVo.getDirectHandlerSign(), null,
					opposeBatchVo.getDestination(), opposeBatchVo.getVariableMap());
			logger.info("complete:" + cmd.getTaskIds());

			// The batch validator is used here because the command holds many ids rather than one.
			validator = validationForBatch(cmd);
			// Each comma-separated id is validated on its own, for example "t1,t2" gives ["t1",
			// "t2"]. An empty string still yields one empty id, and a null list throws before
			// finishTask and ends in the generic error code.
			validation(validator, cmd.getTaskIds().split(","));

			// 完成任务
			bpmTaskActionService.finishTask(cmd);
			apiResult.setMessage("任务办理成功");
		} catch (LockedTaskException e) {
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
		} catch (SuspendException e) {
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
		} catch (PermissionException e) {
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
		} catch (NoTaskException e) {
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
		} catch (HandlingTaskException e) {
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
		} catch (Exception e) {
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		} finally {
			// 运行完成后,清理变量。
			HandlerValidationUtil.processAfterInvoke(validator);
		}

		return apiResult;
	}

}
