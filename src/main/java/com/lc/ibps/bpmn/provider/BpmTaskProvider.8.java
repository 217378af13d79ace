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
import com.lc.ibps.bpmn.api.exception.HandlingTaskException;
import com.lc.ibps.bpmn.api.exception.LockedTaskException;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.exception.SuspendException;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.vo.BpmActionAbandonVo;
import com.lc.ibps.bpmn.vo.BpmActionOpposeBatchVo;
import com.lc.ibps.bpmn.vo.BpmActionRejectStarterVo;
import com.lc.ibps.bpmn.vo.BpmActionRejectVo;
import com.lc.ibps.bpmn.vo.BpmActionTriggerVo;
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
 * Each synchronous action here has an Async twin that passes the same command to finishTaskAsync
 * and reports only that it was submitted. Only the synchronous abandon, reject and rejectToStarter
 * run the repeat-handling check. Trigger and every Async variant skip it.
 */
@Api(tags = { "流程任务" }, value = "流程任务控制类")
@Service
public class BpmTaskProvider extends GenericProvider implements IBpmTaskService, IBpmTaskMgrService {

    // Both the synchronous and the asynchronous paths finish tasks through this one service.
    @Resource
    private BpmTaskActionService bpmTaskActionService;


    // This is the batch variant. The command carries taskIds and a null taskId, so it is the only
    // action here that covers several tasks at once. Every exception, typed or not, is reported as
    // the generic task error.
    @ApiOperation(value = "流程动作-异步批量反对", notes = "流程动作-异步批量反对", hidden = true, extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
    public APIResult<Void> opposeBatchAsync(@ApiParam(name = "opposeBatchVo", value = "反对动作参数对象", required = true) @RequestBody(required = true) BpmActionOpposeBatchVo opposeBatchVo) {
        APIResult<Void> apiResult = new APIResult<>();
        try {

            // getCmd takes its arguments by position, and each slot takes the same field in every
            // action here (slot 10 is the version, fixed to 0 in trigger). A shifted null changes
            // meaning without any error, so keep the slots aligned.
            IbpsTaskFinishCmd cmd = getCmd(null, opposeBatchVo.getTaskIds(), opposeBatchVo.getActionName(), null, opposeBatchVo.getOpinion(), opposeBatchVo.getData(), opposeBatchVo.getNodeUsers(),
                    null, null, opposeBatchVo.getVersion(), opposeBatchVo.getDirectHandlerSign(), null, opposeBatchVo.getDestination(), opposeBatchVo.getVariableMap());
            logger.info("complete:" + cmd.getTaskIds());
            // A success result here means the command was handed over, not that the tasks were
            // finished.
            bpmTaskActionService.finishTaskAsync(cmd);
            apiResult.setMessage("任务提交成功");// 异步处理
        } catch (Exception e) {
            setExceptionResult(apiResult, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
        return apiResult;
    }


    // Synchronous abandon. It keeps the typed exception mapping, so callers can tell a locked,
    // suspended, forbidden, missing or already-handled task from any other error.
    @ApiOperation(value = "流程动作-弃权", notes = "流程动作-弃权", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
    public APIResult<Void> abandon(@ApiParam(name = "abandonVo", value = "弃权动作参数对象", required = true) @RequestBody(required = true) BpmActionAbandonVo abandonVo) {

        APIResult<Void> apiResult = new APIResult<>();
        // This starts as null so the finally block still runs when getCmd or validationForCount
        // throws before a validator exists.
        IHandlerValidator<UniqueHandlerValidation> validator = null;

        try {
            IbpsTaskFinishCmd cmd = getCmd(abandonVo.getTaskId(), null, abandonVo.getActionName(), null, abandonVo.getOpinion(), abandonVo.getData(), abandonVo.getNodeUsers(), null,
                    null, abandonVo.getVersion(), abandonVo.getDirectHandlerSign(), null, abandonVo.getDestination(), abandonVo.getVariableMap());
            logger.info("complete:" + cmd.getTaskId());

            // 重复处理校验
            validator = validationForCount(cmd);
            // This must run before finishTask so that a repeat submission of the same task is
            // stopped before the task is finished.
            validation(validator, cmd.getTaskId());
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
            // 校验执行后处理
            HandlerValidationUtil.processAfterInvoke(validator);
        }

        return apiResult;
    }


    // Asynchronous abandon. Unlike abandon, it has no repeat-handling check and only a single
    // generic catch.
    @ApiOperation(value = "流程动作-异步弃权", notes = "流程动作-异步弃权", hidden = true, extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
    public APIResult<Void> abandonAsync(@ApiParam(name = "abandonVo", value = "弃权动作参数对象", required = true) @RequestBody(required = true) BpmActionAbandonVo abandonVo) {
        APIResult<Void> apiResult = new APIResult<>();

        try {
            IbpsTaskFinishCmd cmd = getCmd(abandonVo.getTaskId(), null, abandonVo.getActionName(), null, abandonVo.getOpinion(), abandonVo.getData(), abandonVo.getNodeUsers(), null,
                    null, abandonVo.getVersion(), abandonVo.getDirectHandlerSign(), null, abandonVo.getDestination(), abandonVo.getVariableMap());
            logger.info("complete:" + cmd.getTaskId());
            bpmTaskActionService.finishTaskAsync(cmd);
            apiResult.setMessage("任务提交成功");// 异步处理
        } catch (Exception e) {
            setExceptionResult(apiResult, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
        return apiResult;
    }

    // Trigger sends no opinion, node users or directHandlerSign. It passes the trigger instance
    // flag and trigger users instead, and the version is always 0. It is synchronous but has no
    // repeat-handling check, and every exception maps to ERROR_BPMN_TASK.
    @ApiOperation(value = "流程动作-触发流程", notes = "流程动作-触发流程", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
    public APIResult<Void> trigger(@ApiParam(name = "triggerVo", value = "触发流程参数对象", required = true) @RequestBody(required = true) BpmActionTriggerVo triggerVo) {
        APIResult<Void> apiResult = new APIResult<>();
        try {
            IbpsTaskFinishCmd cmd = getCmd(triggerVo.getTaskId(), null, triggerVo.getActionName(), triggerVo.getActionAlias(), null, triggerVo.getData(), null,
                    triggerVo.getTriggerMultiInstance(), triggerVo.getTriggerUsers(), 0, null, null, triggerVo.getDestination(), triggerVo.getVariableMap());
            logger.info("complete:" + cmd.getTaskId());
            bpmTaskActionService.finishTask(cmd);
            apiResult.setMessage("任务办理成功");
        } catch (Exception e) {
            setExceptionResult(apiResult, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
        return apiResult;
    }

    // This builds the same command as trigger but queues it through finishTaskAsync.
    @ApiOperation(value = "流程动作-异步触发流程", notes = "流程动作-异步触发流程", hidden = true, extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
    public APIResult<Void> triggerAsync(@ApiParam(name = "triggerVo", value = "触发流程参数对象", required = true) @RequestBody(required = true) BpmActionTriggerVo triggerVo) {
        APIResult<Void> apiResult = new APIResult<>();
        try {
            IbpsTaskFinishCmd cmd = getCmd(triggerVo.getTaskId(), null, triggerVo.getActionName(), triggerVo.getActionAlias(), null, triggerVo.getData(), null,
                    triggerVo.getTriggerMultiInstance(), triggerVo.getTriggerUsers(), 0, null, null, triggerVo.getDestination(), triggerVo.getVariableMap());
            logger.info("complete:" + cmd.getTaskId());
            bpmTaskActionService.finishTaskAsync(cmd);
            apiResult.setMessage("任务提交成功");// 异步处理
        } catch (Exception e) {
            setExceptionResult(apiResult, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
        return apiResult;
    }


    // Reject is the only action here that is timed. It records laps for getCmd, validationForCount
    // and finishTask under one step label.
    @ApiOperation(value = "流程动作-驳回", notes = "流程动作-驳回", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
    public APIResult<Void> reject(@ApiParam(name = "rejectVo", value = "驳回参数对象", required = true) @RequestBody(required = true) BpmActionRejectVo rejectVo) {
        APIResult<Void> apiResult = new APIResult<>();

        IHandlerValidator<UniqueHandlerValidation> validator = null;

        // A fresh id keys this call's stopwatch, so its laps are not mixed with those of another
        // call.
        String localId = UniqueIdUtil.getId();
        String step = "stop watch reject";
        StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "getCmd");
        try {
            // Reject passes backHandMode but no node users or directHandlerSign.
            IbpsTaskFinishCmd cmd = getCmd(rejectVo.getTaskId(), null, rejectVo.getActionName(), null, rejectVo.getOpinion(), rejectVo.getData(), null, null, null,
                    rejectVo.getVersion(), null, rejectVo.getBackHandMode(), rejectVo.getDestination(), rejectVo.getVariableMap());
            logger.info("complete:" + cmd.getTaskId());

            // Each stopAndStartNewLocal closes the previous lap and opens the named one.
            StopWatchUtil.stopAndStartNewLocal(localId, step, "validationForCount");
            validator = validationForCount(cmd);
            validation(validator, cmd.getTaskId());

            StopWatchUtil.stopAndStartNewLocal(localId, step, "finishTask");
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
            // 校验执行后处理
            HandlerValidationUtil.processAfterInvoke(validator);
            // This sits in finally so the timing is printed even when a step throws.
            StopWatchUtil.stopAndPrintLocal(localId, step);
        }
        return apiResult;
    }


    // Asynchronous reject. It has no stopwatch, no repeat-handling check and one generic catch.
    @ApiOperation(value = "流程动作-异步驳回", notes = "流程动作-异步驳回", hidden = true, extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
    public APIResult<Void> rejectAsync(@ApiParam(name = "rejectVo", value = "驳回参数对象", required = true) @RequestBody(required = true) BpmActionRejectVo rejectVo) {
        APIResult<Void> apiResult = new APIResult<>();

        try {
            IbpsTaskFinishCmd cmd = getCmd(rejectVo.getTaskId(), null, rejectVo.getActionName(), null, rejectVo.getOpinion(), rejectVo.getData(), null, null, null,
                    rejectVo.getVersion(), null, rejectVo.getBackHandMode(), rejectVo.getDestination(), rejectVo.getVariableMap());
            logger.info("complete:" + cmd.getTaskId());
            bpmTaskActionService.finishTaskAsync(cmd);
            apiResult.setMessage("任务提交成功"); // 异步处理
        } catch (Exception e) {
            setExceptionResult(apiResult, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
        return apiResult;
    }

    // The command fields match reject. Only the stopwatch is left out.
    @ApiOperation(value = "流程动作-驳回发起人", notes = "流程动作-驳回发起人", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
    public APIResult<Void> rejectToStarter(@ApiParam(name = "rejectStarterVo", value = "驳回发起人参数对象", required = true) @RequestBody(required = true) BpmActionRejectStarterVo rejectStarterVo) {
        APIResult<Void> apiResult = new APIResult<>();

        IHandlerValidator<UniqueHandlerValidation> validator = null;

        try {
            IbpsTaskFinishCmd cmd = getCmd(rejectStarterVo.getTaskId(), null, rejectStarterVo.getActionName(), null, rejectStarterVo.getOpinion(), rejectStarterVo.getData(), null, null, null,
                    rejectStarterVo.getVersion(), null, rejectStarterVo.getBackHandMode(), rejectStarterVo.getDestination(), rejectStarterVo.getVariableMap());
            logger.info("complete:" + cmd.getTaskId());

            // 重复处理校验
            validator = validationForCount(cmd);
            validation(validator, cmd.getTaskId());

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
            // 校验执行后处理
            HandlerValidationUtil.processAfterInvoke(validator);
        }
        return apiResult;
    }

    // Asynchronous rejectToStarter. It has no repeat-handling check, and every exception is
    // reported as ERROR_BPMN_TASK.
    @ApiOperation(value = "流程动作-异步驳回发起人", notes = "流程动作-异步驳回发起人", hidden = true, extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
    public APIResult<Void> rejectToStarterAsync(@ApiParam(name = "rejectStarterVo", value = "驳回发起人参数对象", required = true) @RequestBody(required = true) BpmActionRejectStarterVo rejectStarterVo) {
        APIResult<Void> apiResult = new APIResult<>();
        try {
            IbpsTaskFinishCmd cmd = getCmd(rejectStarterVo.getTaskId(), null, rejectStarterVo.getActionName(), null, rejectStarterVo.getOpinion(), rejectStarterVo.getData(), null, null, null,
                    rejectStarterVo.getVersion(), null, rejectStarterVo.getBackHandMode(), rejectStarterVo.getDestination(), rejectStarterVo.getVariableMap());
            logger.info("complete:" + cmd.getTaskId());
            bpmTaskActionService.finishTaskAsync(cmd);
            apiResult.setMessage("任务提交成功"); // 异步处理
        } catch (Exception e) {
            setExceptionResult(apiResult, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
        return apiResult;
    }
}
