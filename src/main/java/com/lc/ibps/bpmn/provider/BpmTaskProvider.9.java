package com.lc.ibps.bpmn.provider;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.PartyEntity;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmTaskMgrService;
import com.lc.ibps.bpmn.api.IBpmTaskService;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.JumpType;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.exception.HandlingTaskException;
import com.lc.ibps.bpmn.api.exception.LockedTaskException;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.exception.SuspendException;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;
import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.api.model.node.ProcBoDefine;
import com.lc.ibps.bpmn.api.service.BpmDefineService;
import com.lc.ibps.bpmn.api.service.BpmFormService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.core.model.var.BpmVariableDefine;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.BpmIdentityUtil;
import com.lc.ibps.bpmn.utils.BpmUtil;
import com.lc.ibps.bpmn.utils.PartyUtil;
import com.lc.ibps.bpmn.vo.BpmActionRejectPreviousVo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.org.api.IPartyEntityService;
import com.lc.ibps.org.party.persistence.entity.PartyEntityPo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Api(tags = {"流程任务"}, value = "流程任务控制类")
@Service
public class BpmTaskProvider extends GenericProvider implements IBpmTaskService, IBpmTaskMgrService {

	@Resource
	private BpmTaskRepository bpmTaskRepository;
	@Resource
	private BpmProcInstService bpmInstService;

	@Resource
	private BpmFormService bpmFormService;
	@Resource
	private IBpmDefineReader bpmDefineReader;
	@Resource
	private BpmDefineService bpmDefineService;
	@Resource
	private BpmTaskActionService bpmTaskActionService;
	@Autowired
	private IPartyEntityService partyEntityService;

	@ApiOperation(value = "流程动作-驳回上一步", notes = "流程动作-驳回上一步", extensions = {@Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y"))})
	public APIResult<Void> rejectToPrevious(@ApiParam(name = "rejectPreviousVo", value = "驳回上一步参数对象", required = true) @RequestBody(required = true)  BpmActionRejectPreviousVo rejectPreviousVo) {
		APIResult<Void> apiResult = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			IbpsTaskFinishCmd cmd = getCmd(rejectPreviousVo.getTaskId(), null,rejectPreviousVo.getActionName(), null, rejectPreviousVo.getOpinion(), rejectPreviousVo.getData(), null,null ,null,rejectPreviousVo.getVersion(),null,rejectPreviousVo.getBackHandMode(),rejectPreviousVo.getDestination(),rejectPreviousVo.getVariableMap());
			logger.info("complete:" + cmd.getTaskId());
			validator = validationForCount(cmd);
			validation(validator,cmd.getTaskId());
			bpmTaskActionService.finishTask(cmd);
			apiResult.setMessage("任务办理成功");
		} catch (LockedTaskException e) { 
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(),e);
			return apiResult;
		} catch (SuspendException e) { 
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(),StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(),e);
			return apiResult;
		} catch (PermissionException e) {
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(),e);
			return apiResult;
		} catch (NoTaskException e) {
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(),e);
			return apiResult;
		} catch (HandlingTaskException e) {
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(),e);
			return apiResult;
		} catch (Exception e) {
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(),e);
			return apiResult;
		} finally {
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return apiResult;
	}


	@ApiOperation(value = "流程动作-异步驳回上一步", notes = "流程动作-异步驳回上一步", hidden = true, extensions = {
			@Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y"))})
	public APIResult<Void> rejectToPreviousAsync(@ApiParam(name = "rejectPreviousVo", value = "驳回上一步参数对象", required = true) @RequestBody(required = true)  BpmActionRejectPreviousVo rejectPreviousVo) {
		APIResult<Void> apiResult = new APIResult<Void>();
		try {
			IbpsTaskFinishCmd cmd = getCmd(rejectPreviousVo.getTaskId(), null,rejectPreviousVo.getActionName(), null, rejectPreviousVo.getOpinion(), rejectPreviousVo.getData(), null,null ,null,rejectPreviousVo.getVersion(),null,rejectPreviousVo.getBackHandMode(),rejectPreviousVo.getDestination(),rejectPreviousVo.getVariableMap());
			logger.info("complete:" + cmd.getTaskId());
			bpmTaskActionService.finishTaskAsync(cmd);
			apiResult.setMessage("任务提交成功");
		} catch (Exception e) {
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(),e);
		}
		return apiResult;
	}

	private IbpsTaskFinishCmd getCmd(String taskId, String taskIds, String actionName,String actionAlias,  String opinion, String busData, String nodeUsers,String triggerMultiInstance,String triggerUsers,int pageVersion, String directHandlerSign, String backHandMode, String requestDestination,Map<String, String> varMap) {
		String jumpType="common";
		String destination="";
		
		if(StringUtil.isNotEmpty(nodeUsers)) {
			List<Map> nodeUserList=JacksonUtil.getDTOList(nodeUsers, Map.class);
			if(BeanUtils.isNotEmpty(nodeUserList)) {
				Object jt=nodeUserList.get(0).get("jumpType");
				Object nid=nodeUserList.get(0).get("nodeId");
				jumpType=new String(jt==null?"":jt.toString());
				destination=new String(nid==null?"":nid.toString());
			}
		}
		
		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
		cmd.setServletRequestAttributes((ServletRequestAttributes) RequestContextHolder.getRequestAttributes());
		cmd.setMDC(LogUtil.getMDC());
		User curUser = ContextUtil.getCurrentUser();
		if (null == curUser){
			throw new BaseException("用户登陆信息丢失，请重新操作。");
		}
		cmd.setOptIp(RequestUtil.getIpAddr(this.getRequest()));
		cmd.setCurUser(curUser.getUserId());
		cmd.setCurUserName(curUser.getFullname());
		cmd.setSuperUser(curUser.isSuper()); 
		cmd.setVersion(pageVersion);
		cmd.setJumpType(jumpType);
		cmd.setNodeUsers(nodeUsers);
		cmd.setTriggerMultiInstance(triggerMultiInstance);
		cmd.setTriggerUsers(triggerUsers);
		cmd.setBackHandMode(backHandMode);
		cmd.setDirectHandlerSign(directHandlerSign);
		if(StringUtil.isNotBlank(taskId)) {
 			cmd.setTaskId(taskId);
		}else if(StringUtil.isNotBlank(taskIds)) {
 			cmd.setTaskIds(taskIds);
 			cmd.setSkipFormValidation(true);
		}
		cmd.setActionName(actionName);
		cmd.setActionAlias(actionAlias);

		if((JumpType.SELECT.getKey().equals(jumpType)||JumpType.FREE.getKey().equals(jumpType))&&StringUtil.isNotEmpty(destination)){
			cmd.setDestination(destination);
		}

		Map<String, List<BpmIdentity>> specUserMap = BpmIdentityUtil.getBpmIdentity(nodeUsers);
		if(BeanUtils.isNotEmpty(specUserMap)&&specUserMap.size()>0){
			cmd.addTransitVars("sec_bpm_node_users_", specUserMap);
			cmd.addTransitVars("bpm_node_users_", specUserMap);
		}
		if(StringUtil.isNotBlank(triggerMultiInstance)){
			cmd.addTransitVars("triggerMultiInstance",triggerMultiInstance);
		}
		Map<String, List<BpmIdentity>> specTriggerUserMap = BpmIdentityUtil.getBpmIdentity(triggerUsers);
		if(BeanUtils.isNotEmpty(specTriggerUserMap)&&specTriggerUserMap.size()>0){
			cmd.addTransitVars("sec_bpm_trigger_users_", specTriggerUserMap);
			cmd.addTransitVars("bpm_trigger_users_", specTriggerUserMap);
		}
		cmd.addTransitVars("backHandMode", backHandMode);

        if(ActionType.REJECT.getKey().equals(actionName) || ActionType.REVOKE.getKey().equals(actionName)){
            destination = requestDestination;

            if(StringUtil.isNotEmpty(destination)) {
                cmd.setDestination(destination);
            }
        }

		if("true".equals(directHandlerSign)){
			cmd.addTransitVars("signDirect","1");
		}

		
		cmd.setApprovalOpinion(opinion);
		handOpinion(busData, cmd);

		if(StringUtil.isNotBlank(taskId)) {
			BpmTaskPo po = bpmTaskRepository.getTaskId(taskId);
			if (BeanUtils.isEmpty(po)) {
				throw new NoTaskException("流程任务【" + taskId + "】不存在");
			}
			// 流程实例
			IBpmProcInst bpmInst = bpmInstService.getProcInstByBpmnInst(po.getBpmnInstId());
			// 处理表单
			if (StringUtil.isNotEmpty(busData)) {
				IBpmProcDefine<BpmProcExtendDefine> bpmProcessDef = bpmDefineReader.getBpmProcDefine(po.getProcDefId());
				BpmProcExtendDefine bpmProcExtendDefine = bpmProcessDef.getBpmProcExtendDefine();
				String dataSaveMode = "table";
				IExtForm globalForm = bpmProcExtendDefine.getGlobalForm();
				if(null ==globalForm){
					globalForm = BpmUtil.getParentGlobalForm(po.getProcInstId());
				}

				if (null == globalForm) {
					throw new BaseException("流程表单未配置！");
				}
				FormCategory formCategory = globalForm.getType();
				if (FormCategory.INNER.equals(formCategory)) {
					ProcBoDefine boDef = bpmProcExtendDefine.getBoDefine();
					// 存表
					if (boDef.isSaveTable()) {
						dataSaveMode = "table";
					} else {
						dataSaveMode = "instance";
					}
					bpmFormService.setFormOptions(cmd, po.getProcDefId(), po.getNodeId(), bpmInst);
				} else if (FormCategory.URL_LOAD.equals(formCategory)) {
					dataSaveMode = "pair";
				} else if (FormCategory.FRAME.equals(formCategory)) {
					dataSaveMode = "pk";
				}
				cmd.setDataMode(dataSaveMode);
				cmd.setBusData(busData);
			}
			Map<String,Object> vars = getTaskVars(po.getProcDefId(), po.getNodeId(), varMap);
			cmd.setVariables(vars);
			cmd.setBusinessKey(bpmInst.getBizKey());
		}
		
		return cmd;
	}
	
	private Map<String,Object>  getTaskVars(String procDefId,String nodeId,Map<String, String> varMap) {
		Map<String,Object>  params = new HashMap<String,Object>();
		
		List<IBpmVariableDefine> list = bpmDefineService.getVariableDefs(procDefId, nodeId);
		if(BeanUtils.isEmpty(list)) return params;
		
		for(IBpmVariableDefine varDef:list) {
			String reqValue =varMap.get(varDef.getKey());
			if(StringUtil.isNotEmpty(reqValue) ) {
				Object convertVal = BpmVariableDefine.getValue(varDef.getDataType(), reqValue);
				params.put(varDef.getKey(), convertVal);
			}
		}
		return params;
	}


	/**
	 * 根据用户查询任务
	 * @param request
	 * @return
	 */
	@ApiOperation(value = "根据用户查询任务", notes = "根据用户查询任务")
	@Override
	public APIResult<APIPageList<BpmTaskPo>> queryByUserId(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request){
		APIResult<APIPageList<BpmTaskPo>> result = new APIResult<>();
		try {
			QueryFilter queryFilter = getQueryFilter(request);
			List<PartyEntity> pes = new ArrayList<PartyEntity>();

			String userId = request.getParameter("userId");
			if (StringUtil.isEmpty(userId)) {
				userId = ContextUtil.getCurrentUserId();
			}
			APIResult<List<PartyEntityPo>> data = partyEntityService.findByUserId(userId);
			List<PartyEntityPo> peps = null;
			if (!data.isSuccess()) {
				throw new BaseException(data.getCause());
			}
			peps = data.getData();
			pes.addAll(peps);
			Map<String, String> groups = PartyUtil.convertGroupList(pes, userId);
			List<BpmTaskPo> bpmTaskList = this.bpmTaskRepository.queryByUser(userId, groups, queryFilter);
			APIPageList<BpmTaskPo> pageList = getAPIPageList(bpmTaskList);
			result.setData(pageList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

}
