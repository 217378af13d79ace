package com.lc.ibps.bpmn.provider;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmTaskMgrService;
import com.lc.ibps.bpmn.api.IBpmTaskService;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.JumpType;
import com.lc.ibps.bpmn.api.constant.NodeStatus;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.exception.HandlingTaskException;
import com.lc.ibps.bpmn.api.exception.LockedTaskException;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.exception.SuspendException;
import com.lc.ibps.bpmn.api.model.define.BpmDefineAttributes;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.node.Button;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskChangePo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskChangeRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.BpmButtonUtil;
import com.lc.ibps.bpmn.utils.BpmIdentityUtil;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.cloud.utils.RequestUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Resource;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

@Api(tags = {"流程任务"}, value = "流程任务控制类")
@Service
public class BpmTaskProvider extends GenericProvider implements IBpmTaskService,IBpmTaskMgrService {

	@Resource
	private BpmTaskRepository bpmTaskRepository;
	@Resource
	private BpmTaskChangeRepository bpmTaskChangeRepository;
	@Resource
	private BpmTaskActionService bpmTaskActionService;

	//获取按钮
	private List<Button> getButton(User curUser, DataObjectModel dataObject, BpmTaskPo task, IBpmNodeDefine taskNodeDef, List<String> gids) {
		// 任务为空的情况
		if(BeanUtils.isEmpty(task)) {
			// Without a task, the node's buttons are returned unfiltered, and the empty task is
			// passed through as it is.
			List<Button> buttons = BpmButtonUtil.getButtons(taskNodeDef,task,dataObject,curUser.getUserId(),gids);
			return buttons;
		}

		Map<String, Object> params = new HashMap<String, Object>();
		IBpmDefineReader reader = AppUtil.getBean(IBpmDefineReader.class);
		IBpmProcDefine<IBpmProcExtendDefine> procDefine = reader.getBpmProcDefine(task.getProcDefId());
		BpmDefineAttributes attributes = procDefine.getBpmProcExtendDefine().getExtendAttributes();
		// The delegate button stays visible only when the definition allows transfer and the task
		// has no running change record. Any running record hides it.
		boolean allow = attributes.isAllowTransTo();
		//判断是否允许转办
		if(allow) {
			List<BpmTaskChangePo> chgList = bpmTaskChangeRepository.findByTask(task.getId(), "running");
			//0条转办记录
			if(BeanUtils.isEmpty(chgList)) {
				params.put("isHiddenDelegate", false);
			}else {
				params.put("isHiddenDelegate", true);
			}
		}else {
			params.put("isHiddenDelegate", true);
		}
		params.put("userId", curUser.getUserId());
		params.put("isSuper", curUser.isSuper());
		//设置参数 将任务的任务状态传入。
		params.put("suspendState", task.getSuspendState());
		// lockUser is left out of params when empty, so filterButtons sees no key rather than an
		// empty value.
		if (StringUtil.isNotEmpty(task.getLockUser())) {
			params.put("lockUser", task.getLockUser());
		}
		List<Button> buttons = BpmButtonUtil.filterButtons(BpmButtonUtil.getButtons(taskNodeDef,task,dataObject,curUser.getUserId(),gids),params);
		return buttons;
	}

	@ApiOperation(value = "处理任务(批量)", notes = "处理任务(批量)", hidden = true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
	public APIResult<Void> completeBatch(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true)@RequestBody(required = true) APIRequest request){
		APIResult<Void> result= new APIResult<>();
		String taskIds = RequestUtil.getString(request, "taskIds");
		logger.info("completeBatch:"+ taskIds);
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			IbpsTaskFinishCmd cmd = getCmdFromRequestForBatch(request);
			validator =  validationForBatch(cmd);
			// Ids are split on commas, so "a,b" is validated as two ids. An empty taskIds yields
			// one blank id, which the message function turns into "".
			validation(validator, cmd.getTaskIds().split(","));
			bpmTaskActionService.finishTasks(cmd);
			result.setMessage("任务办理成功");
		} catch (LockedTaskException e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(),StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
			return result;
		} catch (SuspendException e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(),StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
			return result;
		} catch (PermissionException e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(),StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
			return result;
		} catch (NoTaskException e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN_NO_TASK.getCode(),StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
			return result;
		} catch (HandlingTaskException e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(),StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
			return result;
		} catch (Exception e) {
			setExceptionResult(result,StateEnum.ERROR_BPMN_TASK.getCode(),StateEnum.ERROR_BPMN_TASK.getText(), e);
			return result;
		}finally {
			// Runs on every path, including when building the command throws before the validator
			// exists and validator is still null.
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		// Reached only after finishTasks returned, because each catch returns its own error
		// result.
		return result;
	}

	private IHandlerValidator<UniqueHandlerValidation> validationForBatch(IbpsTaskFinishCmd cmd) {
		// Labels an id in validation messages: blank gives "", an id with no stored task falls
		// back to the id itself, and otherwise the task subject is used.
		Function<String, String> executionForMessage = (String id) -> {
			if(StringUtil.isBlank(id)){
				return "";
			}
			BpmTaskPo tmp = bpmTaskRepository.get(id);
			return BeanUtils.isNotEmpty(tmp) ? tmp.getSubject() : id;
		};
		// The validator is keyed by the status value of the action name, so the same ids under a
		// different action form a separate check.
		IHandlerValidator<UniqueHandlerValidation> validator = HandlerValidationUtil.createUniqueHandlerValidator2("流程任务",NodeStatus.fromKey(cmd.getActionName()).getValue(),null,executionForMessage);
		return validator;
	}

	private IHandlerValidator<UniqueHandlerValidation> validationForCount(IbpsTaskFinishCmd cmd) {
		Function<String, String> executionForMessage = (String id) -> {
			if(StringUtil.isBlank(id)){
				return "";
			}
			BpmTaskPo tmp = bpmTaskRepository.get(id);
			return BeanUtils.isNotEmpty(tmp) ? tmp.getSubject() : id;
		};
		IHandlerValidator<UniqueHandlerValidation> validator = HandlerValidationUtil.createUniqueHandlerValidator2("流程任务",NodeStatus.fromKey(cmd.getActionName()).getValue(),null,executionForMessage);
		return validator;
	}

	// Collects the errors for all given ids and throws them together as one HandlingTaskException.
	// A null error set passes.
	private void validation(IHandlerValidator<UniqueHandlerValidation> validator, String... taskIds) {
		HandlerValidationErrors errors = validator.validate(taskIds);
		if(null != errors && errors.hasError()){
			throw new HandlingTaskException(errors.toString());
		}
	}

	@ApiOperation(value = "异步处理任务(批量)", notes = "异步处理任务(批量)", hidden = true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
	public APIResult<Void> completeBatchAsync(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true)@RequestBody(required = true) APIRequest request){
		APIResult<Void> result= new APIResult<>();
		String taskIds = RequestUtil.getString(request, "taskIds");
		logger.info("completeBatch:"+ taskIds);
		try {
			IbpsTaskFinishCmd cmd = getCmdFromRequestForBatch(request);
			// The async batch path skips the uniqueness check and reports every failure as the
			// generic task error. Its message reports submission, not completion.
			bpmTaskActionService.finishTasksAsync(cmd);
			result.setMessage("任务提交成功");
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "处理任务", notes = "处理任务", hidden = true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
	public APIResult<Void> complete(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true)@RequestBody(required = true) APIRequest request) {
		APIResult<Void> apiResult= new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			IbpsTaskFinishCmd cmd = getCmdFromRequest(request);
			// Same check as the batch path, applied to a single task id.
			validator =  validationForCount(cmd);
			validation(validator, cmd.getTaskId());
			logger.info("complete:"+ cmd.getTaskId());
			bpmTaskActionService.finishTask(cmd);
			apiResult.setMessage("任务办理成功");
		} catch (LockedTaskException e) {
			setExceptionResult(apiResult,StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(),StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
			return apiResult;
		} catch (SuspendException e) {
			setExceptionResult(apiResult,StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(),StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
			return apiResult;
		} catch (PermissionException e) {
			setExceptionResult(apiResult,StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(),StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
			return apiResult;
		} catch (NoTaskException e) {
			setExceptionResult(apiResult,StateEnum.ERROR_BPMN_NO_TASK.getCode(),StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
			return apiResult;
		} catch (HandlingTaskException e) {
			setExceptionResult(apiResult,StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(),StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
			return apiResult;
		} catch (Exception e) {
			setExceptionResult(apiResult,StateEnum.ERROR_BPMN_TASK.getCode(),StateEnum.ERROR_BPMN_TASK.getText(), e);
			return apiResult;
		}finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return apiResult;
	}


	@ApiOperation(value = "异步处理任务", notes = "异步处理任务", hidden = true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    public APIResult<Void> completeAsync(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true)@RequestBody(required = true)APIRequest request) {
        APIResult<Void> apiResult= new APIResult<Void>();
        try {
            IbpsTaskFinishCmd cmd = getCmdFromRequest(request);
            logger.info("complete:"+ cmd.getTaskId());
            // Like the async batch path, this has no uniqueness check and maps all failures to the
            // generic task error.
            bpmTaskActionService.finishTaskAsync(cmd);
            apiResult.setMessage("任务提交成功");
        } catch (Exception e) {
        	setExceptionResult(apiResult,StateEnum.ERROR_BPMN_TASK.getCode(),StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
        return apiResult;
    }

	private IbpsTaskFinishCmd getCmdFromRequestForBatch(APIRequest request) {
		// taskIds defaults to "" when absent, so the later split never runs on null.
		String taskIds = RequestUtil.getString(request, "taskIds","");
		String actionName = RequestUtil.getString(request, "actionName");
		String opinion = RequestUtil.getString(request, "opinion");
		String busData = RequestUtil.getString(request, "data");
		String nodeUsers = RequestUtil.getString(request, "nodeUsers");
		String directHandlerSign = RequestUtil.getString(request, "directHandlerSign");
		String backHandMode = RequestUtil.getString(request, "backHandMode");
		String destination="";
		String jumpType = "common";

		if(StringUtil.isNotEmpty(nodeUsers)) {
	 		List<Map> nodeUserList = JacksonUtil.getDTOList(nodeUsers, Map.class);
	 		if(BeanUtils.isNotEmpty(nodeUserList)) {
				// Only the first nodeUsers entry decides jumpType and destination. A missing key
				// becomes "", which matches no jump type.
				Object jt = nodeUserList.get(0).get("jumpType");
				Object nid = nodeUserList.get(0).get("nodeId");
				jumpType = new String(jt==null ? "" : jt.toString());
				destination = new String(nid == null ? "" : nid.toString());
			}
		}
		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
		User curUser = ContextUtil.getCurrentUser();
		cmd.setOptIp(RequestUtil.getIpAddr(getRequest()));
		cmd.setCurUser(curUser.getUserId());
		cmd.setCurUserName(curUser.getFullname());
		cmd.setSuperUser(curUser.isSuper());
		cmd.setTaskIds(taskIds);
		cmd.setActionName(actionName);
		// A destination taken from nodeUsers is applied only for select or free jumps. For
		// "common" or an empty jumpType it is ignored.
		if((JumpType.SELECT.getKey().equals(jumpType) || JumpType.FREE.getKey().equals(jumpType)) && StringUtil.isNotEmpty(destination)){
			cmd.setDestination(destination);
		}

		Map<String, List<BpmIdentity>> specUserMap = BpmIdentityUtil.getBpmIdentity(nodeUsers);
		if(BeanUtils.isNotEmpty(specUserMap) && specUserMap.size()>0) {
			cmd.addTransitVars("bpm_node_users_", specUserMap);
		}
		// Added even when backHandMode is absent from the request, so the variable may hold null.
		cmd.addTransitVars("backHandMode", backHandMode);

		//驳回
		if(ActionType.REJECT.getKey().equals(actionName)){
			//获取驳回的任务节点
			destination = RequestUtil.getString(request, "destination");
			if(StringUtil.isNotEmpty(destination)){
				cmd.setDestination(destination);
			}
		}
		// Only the exact string "true" turns on direct handling.
		if("true".equals(directHandlerSign)){
			//直接办理
			cmd.addTransitVars("signDirect", "1");
		}

		cmd.setApprovalOpinion(opinion); //意见
		// 处理业务数据和意见
		handOpinion(busData, cmd);
		return cmd;
	}

}
