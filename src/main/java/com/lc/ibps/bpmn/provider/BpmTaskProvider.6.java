package com.lc.ibps.bpmn.provider;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.vo.DataObjectVo;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.monitor.StopWatchUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmTaskMgrService;
import com.lc.ibps.bpmn.api.IBpmTaskService;
import com.lc.ibps.bpmn.api.constant.JumpType;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.exception.HandlingTaskException;
import com.lc.ibps.bpmn.api.exception.LockedTaskException;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.exception.SuspendException;
import com.lc.ibps.bpmn.api.model.define.BpmDefineAttributes;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.define.NodeAttributes;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.ProcBoDefine;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmBusRelPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskChangePo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmBusRelRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskChangeRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.BpmPermissionUtil;
import com.lc.ibps.bpmn.vo.BpmActionAgreeBatchVo;
import com.lc.ibps.bpmn.vo.BpmActionAgreeVo;
import com.lc.ibps.bpmn.vo.BpmTaskAgreeDataVo;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.form.api.IBoInstanceService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

@Api(tags = "流程任务", value = "流程任务控制类")
@Service
public class BpmTaskProvider extends GenericProvider  implements IBpmTaskService,IBpmTaskMgrService{

    @Resource
    private BpmTaskRepository bpmTaskRepository;
    @Resource
    private BpmTaskChangeRepository bpmTaskChangeRepository;
    @Resource
    private BpmProcInstService bpmInstService;
    @Resource
    private BpmBoService bpmBoService;
    @Resource
    private IBpmDefineReader bpmDefineReader;
    @Resource
    private BpmTaskActionService bpmTaskActionService;
    @Resource
    private BpmBusRelRepository bpmBusRelRepository;
    @Resource
    private BpmInstRepository bpmProcInstRepository;
    @Autowired
    protected IBoInstanceService boInstanceService;

    /**
     * Returns false only when the definition allows transfer and the task has no "running" change
     * record; every other case, including transfer being disallowed, returns true.
     */
    private boolean isHiddenDelegate(BpmTaskPo task) {
        IBpmProcDefine<IBpmProcExtendDefine> procDefine=bpmDefineReader.getBpmProcDefine(task.getProcDefId());
        BpmDefineAttributes attributes = procDefine.getBpmProcExtendDefine().getExtendAttributes();
        boolean allow=attributes.isAllowTransTo();
        if (allow) {
        	List<BpmTaskChangePo> chgList=bpmTaskChangeRepository.findByTask(task.getId(), "running");
            if(BeanUtils.isEmpty(chgList)) return false;
            return true;
        }
        return true;
    }

    @ApiOperation(value = "任务办理数据(同意、反对、弃权)", notes = "任务办理数据(同意、反对、弃权)")
    public APIResult<Void> agreeData(@ApiParam(name = "bpmActionAgreeDataVo", value = "任务办理数据请求对象", required = true) @RequestBody(required = true) BpmTaskAgreeDataVo bpmActionAgreeDataVo) {
        APIResult<Void> result = new APIResult<>();
        try {
            String taskId = bpmActionAgreeDataVo.getTaskId();
            String actionName = bpmActionAgreeDataVo.getActionName();
            String busData = bpmActionAgreeDataVo.getBusData();
            Map<String, Object> resultMap = new HashMap<>();
            // 获取任务数据。
            BpmTaskPo task = bpmTaskRepository.get(taskId);
            if (BeanUtils.isEmpty(task)) {
                throw new NoTaskException("该任务已经被不存在！");
            }
            // 任务权限校验。
            BpmPermissionUtil.validatePression(taskId, actionName, ContextUtil.getCurrentUserId());
            // 获取流程定义以及节点定义。
            String defId = task.getProcDefId();
            String nodeId = task.getNodeId();
            resultMap.put("taskId", taskId);
            resultMap.put("actionName", actionName);
            IBpmNodeDefine taskNodeDef = bpmDefineReader.getNode(defId, nodeId);
            // 加签的任务，直接扭转。
            if (!"abandon".equals(actionName) && taskNodeDef.getType().equals(NodeType.SIGNTASK)) {
                IBpmProcInst bpmProcessInstance = bpmInstService.getProcInst(task.getProcInstId());
                this.notAbandon(task, bpmProcessInstance, resultMap, taskNodeDef);
            }
            //流程跳转方式 common=常规; select=可选择跳转路径；free=随意跳转
            NodeAttributes nodeAttributes = taskNodeDef.getLocalProperties();
            // A node with no local properties falls back to "common" jumping, with the path and
            // the opinion box both shown.
            String jumpType = nodeAttributes != null ? nodeAttributes.getJumpType() : "common";
            // 是否隐藏候选路径。
            boolean hidePath = nodeAttributes != null ? nodeAttributes.isHidePath() : false;
            // 在办理时是否隐藏意见框的设置。
            boolean hideOpinion = nodeAttributes != null ? nodeAttributes.isHideOpinion() : false;
            // All three flags start at "N" so the response always carries every key, even when
            // jumpType matches none of them.
            resultMap.put("jumpTypeCommon", "N");
            resultMap.put("jumpTypeSelect", "N");
            resultMap.put("jumpTypeFree", "N");
            // These are substring checks and can each succeed, so a value such as "common,select"
            // sets both jumpTypeCommon and jumpTypeSelect to "Y".
            if(jumpType.indexOf("common") >= 0){
                resultMap.put("jumpTypeCommon", "Y");
            }
            if(jumpType.indexOf("select") >= 0){
                resultMap.put("jumpTypeSelect", "Y");
            }
            if(jumpType.indexOf(JumpType.FREE.getKey()) >= 0){
                resultMap.put("jumpTypeFree", "Y");
            }
            resultMap.put("jumpType",jumpType);
            resultMap.put("hidePath",hidePath);
            resultMap.put("hideOpinion",hideOpinion);
            // Only agree, oppose and abandon build the finish command and path data and report
            // success 1; any other action name returns success 0 without them.
            if (NodeStatus.AGREE.getKey().equals(actionName) || NodeStatus.OPPOSE.getKey().equals(actionName) || NodeStatus.ABANDON.getKey().equals(actionName)) {
                // setCmd puts the command into BpmnContextUtil before handlePath runs.
                setCmd(task, defId, busData);
                this.handlePath(task, defId, resultMap, taskNodeDef, jumpType);
                resultMap.put("success", 1);
            } else {
                resultMap.put("success", 0);
            }
            // Variables are set only on this path, so an error result carries no variables.
            result.setVariables(resultMap);
        } catch (LockedTaskException e) {// 任务已被锁定，有其他用户正在操作
            setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
        } catch (SuspendException e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
        } catch (PermissionException e) {// 	无权限办理该任务{0}
            setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
        } catch (NoTaskException e) {// 没有任务可办理{0}
            setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
        } catch (HandlingTaskException e) {// 任务已经被办理
            setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
        } catch (Exception e) {// 任务办理出错！{0}
            setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
        return result;
    }

    /**
     * Builds the finish command from the submitted business data and stores it in BpmnContextUtil
     * for the rest of the request.
     */
    private void setCmd(BpmTaskPo task, String defId, String busData){
        IBpmProcInst bpmProcInst = (IBpmProcInst) bpmProcInstRepository.get(task.getProcInstId());
        // The data object and the command's instance id come from the top instance of the chain,
        // while the business link is looked up by the task's own instance.
        IBpmProcInst topInstance = bpmProcInstRepository.getTopBpmProcInst(bpmProcInst);
        IBpmProcDefine<IBpmProcExtendDefine> bpmProcessDef=bpmDefineReader.getBpmProcDefine(defId);
        BpmProcExtendDefine bpmProcessDefExt=(BpmProcExtendDefine)bpmProcessDef.getBpmProcExtendDefine();
        ProcBoDefine boDef=bpmProcessDefExt.getBoDefine();
        String key = boDef.getKey();
        // Table-saved objects are merged in place; all others are rebuilt from busData as a new
        // data object.
        String saveType = boDef.isSaveTable()?"table":"instance";
        Map<String,DataObjectModel> map = new HashMap<>();
        DataObjectModel dataObject = bpmBoService.getDataObjectModelByInst(topInstance);
        if(saveType.equals("instance")) {
        	List<BpmBusRelPo> busLinks = bpmBusRelRepository.getByInst(task.getProcInstId());
        	// With no business link the data object id becomes the empty string.
        	String busKey = "";
        	// Only the first link is used when there are several.
        	if(BeanUtils.isNotEmpty(busLinks))
        		busKey = busLinks.get(0).getBusinesskey();
            DataObjectModel nDataObject = null;
            APIResult<DataObjectModel> dataObjectResult = boInstanceService.createDataObject(new DataObjectVo(key,boDef.getVersion(),busData));
            // A failed create stops the action here; agreeData reports it as ERROR_BPMN_TASK.
            if (!dataObjectResult.isSuccess()) {
                throw new BaseException(dataObjectResult.getCause());
            }
            nDataObject = dataObjectResult.getData();

            // Id, definition and data are taken over, while everything else stays as loaded from
            // the top instance.
            dataObject.setId(busKey);
            dataObject.setBoDef(nDataObject.getBoDef());
            dataObject.setData(nDataObject.getData());
        }else{
            dataObject.setNewData(busData);
            boInstanceService.mergeDataObject(dataObject);
        }
        if(BeanUtils.isNotEmpty(dataObject))
            map.put(dataObject.getBoDef().getCode(), dataObject);
        IbpsTaskFinishCmd cmd=new IbpsTaskFinishCmd();
        cmd.setInstId(topInstance.getId());
        cmd.setBusData(busData);
        cmd.addTransitVars("bo_inst_",map);
        BpmnContextUtil.setActionCmd(cmd);
    }

	/**
	 * Completes several tasks in one call; taskIds is a comma-separated list, and every id is
	 * validated before any task is finished.
	 */
	@ApiOperation(value = "流程动作-批量同意", notes = "流程动作-批量同意",extensions = {@Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y"))})
	@Override
	public APIResult<Void> agreeBatch(@ApiParam(name = "agreeBatchVo", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) BpmActionAgreeBatchVo agreeBatchVo) {
		APIResult<Void> apiResult=new APIResult<Void>();
		// Stays null when getCmd or validationForBatch throws, so the finally block can pass null
		// to processAfterInvoke.
		IHandlerValidator<UniqueHandlerValidation> validator=null;
		String localId = UniqueIdUtil.getId();
        String step = "stop watch agreeBatch";
        StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "getCmd");
		try{
			IbpsTaskFinishCmd cmd = this.getCmd(null, agreeBatchVo.getTaskIds(), agreeBatchVo.getActionName(), null, agreeBatchVo.getOpinion(), agreeBatchVo.getData(), agreeBatchVo.getNodeUsers(), null, null, agreeBatchVo.getVersion(), agreeBatchVo.getDirectHandlerSign(), null, agreeBatchVo.getDestination(),agreeBatchVo.getVariableMap());
			logger.info("complete:"+cmd.getTaskIds());
			// Each stopAndStartNewLocal closes the timing of the previous step under the same
			// localId, and the finally block prints the whole run.
			StopWatchUtil.stopAndStartNewLocal(localId, step, "validationForBatch");
            validator=this.validationForBatch(cmd);
            // The same split is applied to the id list that finishTasks receives.
            validation(validator,cmd.getTaskIds().split(","));
            StopWatchUtil.stopAndStartNewLocal(localId, step, "finishTasks");
			bpmTaskActionService.finishTasks(cmd);
			apiResult.setMessage("任务办理成功");
		} catch (LockedTaskException e) {// 任务已被锁定，有其他用户正在操作
            setExceptionResult(apiResult, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
            return apiResult;
        } catch (SuspendException e) {
        	setExceptionResult(apiResult, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
        	 return apiResult;
        } catch (PermissionException e) {// 	无权限办理该任务{0}
        	setExceptionResult(apiResult, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
        	 return apiResult;
        } catch (NoTaskException e) {// 没有任务可办理{0}
        	setExceptionResult(apiResult, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
        	 return apiResult;
        } catch (HandlingTaskException e) {// 任务已经被办理
        	setExceptionResult(apiResult, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
        	 return apiResult;
        } catch (Exception e) {// 任务办理出错！{0}
        	setExceptionResult(apiResult, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        	 return apiResult;
        }finally {
            HandlerValidationUtil.processAfterInvoke(validator);
            StopWatchUtil.stopAndPrintLocal(localId, step);
        }
		return apiResult;
	}
	
	/**
	 * Hidden from the API documentation. It has no validation and no timing, and every failure,
	 * including locked or suspended tasks, is reported as ERROR_BPMN_TASK.
	 */
	@ApiOperation(value = "流程动作-异步批量同意", notes = "流程动作-异步批量同意",hidden=true,extensions = {@Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y"))})
	@Override
	public APIResult<Void> agreeBatchAsync(@ApiParam(name = "agreeBatchVo", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) BpmActionAgreeBatchVo agreeBatchVo) {
		APIResult<Void> apiResult=new APIResult<Void>();
		try{
			IbpsTaskFinishCmd cmd = this.getCmd(null, agreeBatchVo.getTaskIds(), agreeBatchVo.getActionName(), null, agreeBatchVo.getOpinion(), agreeBatchVo.getData(), agreeBatchVo.getNodeUsers(), null, null, agreeBatchVo.getVersion(), agreeBatchVo.getDirectHandlerSign(), null, agreeBatchVo.getDestination(),agreeBatchVo.getVariableMap());
			logger.info("complete:"+cmd.getTaskId());
			bpmTaskActionService.finishTasksAsync(cmd);
			// This message is set once finishTasksAsync returns and reports submission, not
			// completed tasks.
			apiResult.setMessage("任务提交成功");
		}catch (Exception e) {// 任务办理出错！{0}
        	setExceptionResult(apiResult, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
		return apiResult;
	}

	/**
	 * Single-task counterpart of agreeBatch: one task id, validationForCount instead of the batch
	 * check, then finishTask.
	 */
	@ApiOperation(value = "流程动作-同意", notes = "流程动作-同意",extensions = {@Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y"))})
	public APIResult<Void> agree(@ApiParam(name = "agreeVo", value = "同意动作参数对象", required = true) @RequestBody(required = true) BpmActionAgreeVo agreeVo) {
		APIResult<Void> apiResult=new APIResult<Void>();
		// Stays null if getCmd or validationForCount throws, so the finally block can pass null to
		// processAfterInvoke.
		IHandlerValidator<UniqueHandlerValidation> validator=null;
		String localId = UniqueIdUtil.getId();
        String step = "stop watch agree";
        StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "getCmd");
		try{
			IbpsTaskFinishCmd cmd = this.getCmd(agreeVo.getTaskId(), null, agreeVo.getActionName(), null, agreeVo.getOpinion(), agreeVo.getData(), agreeVo.getNodeUsers(), null, null, agreeVo.getVersion(), agreeVo.getDirectHandlerSign(), null, agreeVo.getDestination(),agreeVo.getVariableMap());
			logger.info("complete:"+cmd.getTaskId());
			StopWatchUtil.stopAndStartNewLocal(localId, step, "validationForCount");
			validator=this.validationForCount(cmd);
			validation(validator,cmd.getTaskId());
			StopWatchUtil.stopAndStartNewLocal(localId, step, "finishTask");
			bpmTaskActionService.finishTask(cmd);
			apiResult.setMessage("任务办理成功");
		}catch (LockedTaskException e) {// 任务已被锁定，有其他用户正在操作
            setExceptionResult(apiResult, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
            return apiResult;
        } catch (SuspendException e) {
        	setExceptionResult(apiResult, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
        	 return apiResult;
        } catch (PermissionException e) {// 	无权限办理该任务{0}
        	setExceptionResult(apiResult, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
        	 return apiResult;
        } catch (NoTaskException e) {// 没有任务可办理{0}
        	setExceptionResult(apiResult, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
        	 return apiResult;
        } catch (HandlingTaskException e) {// 任务已经被办理
        	setExceptionResult(apiResult, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
        	 return apiResult;
        } catch (Exception e) {// 任务办理出错！{0}
        	setExceptionResult(apiResult, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        	return apiResult;
        }finally {
            HandlerValidationUtil.processAfterInvoke(validator);
            StopWatchUtil.stopAndPrintLocal(localId, step);
        }
		return apiResult;
	}
   
}
