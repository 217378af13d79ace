package com.lc.ibps.bpmn.provider;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.PartyEntity;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmTaskMgrService;
import com.lc.ibps.bpmn.api.IBpmTaskService;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.JumpType;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.constant.PrivilegeMode;
import com.lc.ibps.bpmn.api.constant.TaskActionType;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;
import com.lc.ibps.bpmn.api.model.define.NodeAttributes;
import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.api.model.node.ProcBoDefine;
import com.lc.ibps.bpmn.api.model.node.SignNodeDefine;
import com.lc.ibps.bpmn.api.nat.task.NatTaskService;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmDefineService;
import com.lc.ibps.bpmn.api.service.BpmFormService;
import com.lc.ibps.bpmn.api.service.BpmIdentityService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.SignService;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.core.model.var.BpmVariableDefine;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmCommonStatmentPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.service.BpmCommonStatmentService;
import com.lc.ibps.bpmn.utils.BpmIdentityUtil;
import com.lc.ibps.bpmn.utils.BpmPermissionUtil;
import com.lc.ibps.bpmn.utils.BpmUtil;
import com.lc.ibps.bpmn.utils.PartyUtil;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.org.api.IPartyEntityService;
import com.lc.ibps.org.party.persistence.entity.PartyEntityPo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import net.sf.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestParam;

@Api(tags = "流程任务", value = "流程任务控制类")
@Service
public class BpmTaskProvider extends GenericProvider implements IBpmTaskService,IBpmTaskMgrService {
	@Resource
	private BpmTaskRepository bpmTaskRepository;
	@Resource
	private BpmProcInstService bpmInstService;
	@Resource
	private BpmFormService bpmFormService;
	@Resource
	private BpmBoService bpmBoService;
	@Resource
	private IBpmDefineReader bpmDefineReader;
	@Resource
	private BpmDefineService bpmDefineService;
	@Resource
	private NatTaskService natTaskService;
	@Resource
	private SignService signService;
	@Resource
	private BpmIdentityExtractService bpmIdentityExtractService;
	@Resource
	private BpmIdentityService bpmIdentityService;
	@Resource
	private BpmCommonStatmentService bpmCommonStatmentService;
	@Autowired
	private IPartyEntityService partyEntityService;

	/**
	 * 从请求参数中获取任务办理命令参数
	 * @param request
	 * @return
	 */
	private IbpsTaskFinishCmd getCmdFromRequest(APIRequest request) {
		String taskId = RequestUtil.getString(request, "taskId");
		String actionName = RequestUtil.getString(request, "actionName");
		String actionAlias = RequestUtil.getString(request, "actionAlias");
		String opinion = RequestUtil.getString(request, "opinion");
		String busData = RequestUtil.getString(request, "data");
		String nodeUsers = RequestUtil.getString(request, "nodeUsers");
		String triggerMultiInstance = RequestUtil.getString(request, "triggerMultiInstance");
		String triggerUsers = RequestUtil.getString(request, "triggerUsers");
		// A missing version parameter becomes 0.
		int version = RequestUtil.getInt(request, "version", 0);
		String directHandlerSign = RequestUtil.getString(request, "directHandlerSign");
		String backHandMode =RequestUtil.getString(request, "backHandMode");

		// Without nodeUsers the jump type stays "common" and no destination is set, so the engine
		// follows its own path.
		String jumpType = "common";
		String destination = "";
		if (StringUtil.isNotEmpty(nodeUsers)) {
			List<Map> nodeUserList = JacksonUtil.getDTOList(nodeUsers, Map.class);
			if (BeanUtils.isNotEmpty(nodeUserList)) {
				// Only the first entry of nodeUsers decides the jump type and target node; later
				// entries still feed the per-node user map below.
				Object jt = nodeUserList.get(0).get("jumpType");
				Object nid = nodeUserList.get(0).get("nodeId");
				jumpType = new String(jt == null ? "" : jt.toString());
				destination = new String(nid == null ? "" : nid.toString());
			}
		}
		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
		// 获取当前登录用户信息。
		User curUser = ContextUtil.getCurrentUser();
		// Completing a task needs a logged-in user, whose id, name and super-user flag are copied
		// into the command.
		if (null == curUser) {
			throw new BaseException("用户登陆信息丢失，请重新操作。");
		}
		// 设置当前办理的相关信息。
		cmd.setOptIp(RequestUtil.getIpAddr(getRequest()));
		cmd.setCurUser(curUser.getUserId());
		cmd.setCurUserName(curUser.getFullname());
		cmd.setSuperUser(curUser.isSuper());

		cmd.setVersion(version);

		cmd.setTaskId(taskId);
		cmd.setActionName(actionName);
		cmd.setActionAlias(actionAlias);

		// 指定任务路径跳转的目的地。
		if ((JumpType.SELECT.getKey().equals(jumpType) || JumpType.FREE.getKey().equals(jumpType)) && StringUtil.isNotEmpty(destination)) {
			cmd.setDestination(destination); // 设置流程跳转的目的地
		}

		// 设置下个节点指定的用户
		Map<String, List<BpmIdentity>> specUserMap = BpmIdentityUtil.getBpmIdentity(nodeUsers);
		if (BeanUtils.isNotEmpty(specUserMap) && specUserMap.size() > 0) {
			// The same user map is stored under both keys, the sec_ one for the security check.
			cmd.addTransitVars("sec_bpm_node_users_", specUserMap); // 安全控制用户
			cmd.addTransitVars("bpm_node_users_", specUserMap);
		}

		if(StringUtil.isNotBlank(triggerMultiInstance)) {
			cmd.addTransitVars("triggerMultiInstance", triggerMultiInstance);
		}

		// 设置触发节点用户信息
		Map<String, List<BpmIdentity>> specTriggerUserMap = BpmIdentityUtil.getBpmIdentity(triggerUsers);
		if (BeanUtils.isNotEmpty(specTriggerUserMap) && specTriggerUserMap.size() > 0) {
			cmd.addTransitVars("sec_bpm_trigger_users_", specTriggerUserMap); // 安全控制用户
			cmd.addTransitVars("bpm_trigger_users_", specTriggerUserMap);
		}

		//回退后办理方式
		cmd.addTransitVars("backHandMode",backHandMode);

		// 获取流程跳转的目的地(退回任务等。)
		if ( ActionType.REJECT.getKey().equals(actionName)) {
			// For a reject action, a non-empty destination parameter is set after any select or
			// free destination, so it takes precedence over the node taken from nodeUsers.
			destination = RequestUtil.getString(request, "destination");
			if (StringUtil.isNotEmpty(destination)) {
				cmd.setDestination(destination); // 设置流程跳转的目的地
			}
		}

		// 设置选立即办理的会签任务
		if ("true".equals(directHandlerSign)) {
			cmd.addTransitVars("signDirect", "1");
		}

		// The request opinion is set first; handOpinion below replaces it when the form data
		// carries a non-empty entry under __form_opinion.
		cmd.setApprovalOpinion(opinion);
		handOpinion(busData, cmd);

		// 根据任务Id获取任务记录。
		BpmTaskPo po = bpmTaskRepository.getTaskId(taskId);
		// Stops with NoTaskException before any process instance or form work starts.
		if (BeanUtils.isEmpty(po)) {
			throw new NoTaskException("流程任务【" + taskId + "】不存在");
		}

		// 获取流程实例。
		IBpmProcInst bpmInst = bpmInstService.getProcInstByBpmnInst(po.getBpmnInstId());

		// 设置数据模式。
		if (StringUtil.isNotEmpty(busData)) {
			// The data mode is worked out only when business data was sent; with no data, neither
			// the data mode nor the business data is set here.
			IBpmProcDefine<BpmProcExtendDefine> bpmProcessDef = bpmDefineReader.getBpmProcDefine(po.getProcDefId());
			BpmProcExtendDefine bpmProcExtendDefine = bpmProcessDef.getBpmProcExtendDefine();
			String dataSaveMode = "table";
			IExtForm globalForm = bpmProcExtendDefine.getGlobalForm();
			// A process without its own global form falls back to the parent process form; when
			// neither has one, the task cannot be completed.
			if(null==globalForm){
				globalForm = BpmUtil.getParentGlobalForm(po.getProcInstId());
			}
			if(null==globalForm){
				throw new BaseException("流程表单未配置！");
			}
			FormCategory formCategory = globalForm.getType();
			// 内置表单
			if (FormCategory.INNER.equals(formCategory)) {
				ProcBoDefine boDef = bpmProcExtendDefine.getBoDefine();
				// Form types other than inner, URL and frame keep the "table" default.
				dataSaveMode = boDef.isSaveTable() ? "table" : "instance";
				bpmFormService.setFormOptions(cmd, po.getProcDefId(), po.getNodeId(), bpmInst);
			} else if (FormCategory.URL_LOAD.equals(formCategory)) { // url加载表单
				dataSaveMode = "pair";
			} else if (FormCategory.FRAME.equals(formCategory)) { // 嵌入页面
				dataSaveMode = "pk";
			}
			cmd.setDataMode(dataSaveMode);
			cmd.setBusData(busData);
		}

		// 获取任务的全局变量。
		Map<String, Object> vars = getTaskVars(po.getProcDefId(), po.getNodeId(), request);
		cmd.setVariables(vars);

		// 设置业务主键
		cmd.setBusinessKey(bpmInst.getBizKey());

		return cmd;
	}

	/**
	 * 获取任务的全局变量。
	 * @param procDefId	流程定义Id。
	 * @param nodeId	节点Id。
	 * @param request 	请求携带的变量。
	 * @return	{@link Map}
	 */
	private Map<String, Object> getTaskVars(String procDefId,String nodeId, APIRequest request) {
		// Only variables declared for this process and node are read from the request; absent or
		// empty values are left out rather than stored as null.
		Map<String,Object> params = new HashMap<String,Object>();
		List<IBpmVariableDefine> list = bpmDefineService.getVariableDefs(procDefId, nodeId);
		if(BeanUtils.isEmpty(list)){
			return params ;
		}
		for(IBpmVariableDefine varDef:list){
			String reqValue = RequestUtil.getString(request, varDef.getKey());
			if(StringUtil.isNotEmpty(reqValue)){
				// Converts the raw string to the declared data type of the variable.
				Object convertVal = BpmVariableDefine.getValue(varDef.getDataType(), reqValue);
				params.put(varDef.getKey(), convertVal);
			}
		}
		return params;
	}

	/**
	 * 处理审批意见。
	 * @param data
	 * @param cmd
	 */
	private void handOpinion(String data, IbpsTaskFinishCmd cmd) {
		if (StringUtil.isEmpty(data)) {
			return;
		}
		String opinion = "";
		JSONObject dataJson = JSONObject.fromObject(data);
		if (!dataJson.containsKey("__form_opinion")) {
			return;
		}
		JSONObject opinionJson = dataJson.getJSONObject("__form_opinion");
		// The first key with a non-empty value wins and sets both the opinion identity and the
		// opinion text; the remaining keys are ignored.
		Iterator<String> keys = opinionJson.keys();
		String opinionName = "";
		while (keys.hasNext()) {
			opinionName = (String) keys.next();
			if (StringUtil.isNotEmpty(opinionJson.getString(opinionName))) {
				cmd.setOpinionIdentity(opinionName);
				opinion = opinionJson.getString(opinionName);
				cmd.setApprovalOpinion(opinion);
				break;
			}
		}
		// The opinion block is removed even when every entry in it was empty.
		dataJson.remove("__form_opinion");
		data = dataJson.toString();
		cmd.setBusData(data);
	}

	/**
	 * 
	 * 工作台-批量同意办理流程任务
	 * 
	 * @param taskId
	 * @param actionName
	 * @return
	 */
	@ApiOperation(value = "任务办理", notes = "任务办理(同意)(批量)")
	public APIResult<Map<String, Object>> toAgreeDialog(
		@ApiParam(name = "taskIds", value = "任务taskId", required = true) @RequestParam(name = "taskIds", required = true) String taskId,
		@ApiParam(name = "actionName", value = "actionName", required = true) @RequestParam(name = "actionName", required = true) String actionName
	) {
		// Echoes the task ids and the action back, together with the user's default common
		// statement for that action.
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			Map<String, Object> toAgreeDialogMap = Maps.newHashMap();
			toAgreeDialogMap.put("taskId", taskId);
			toAgreeDialogMap.put("actionName", actionName);

			BpmCommonStatmentPo defaultCommonStatment = bpmCommonStatmentService.getDefault(actionName,
					ContextUtil.getCurrentUserId());
			toAgreeDialogMap.put("defaultCommonStatment", defaultCommonStatment);
			result.setData(toAgreeDialogMap);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	/**
	 * 
	 * 工作台-同意办理流程任务
	 * 
	 * @param taskId
	 * @param actionName
	 * @return
	 */
	@ApiOperation(value = "任务办理", notes = "任务办理(同意、反对、弃权)")
	public APIResult<Map<String, Object>> toAgree(
		@ApiParam(name = "taskIds", value = "任务taskId", required = true) @RequestParam(name = "taskIds", required = true) String taskId,
		@ApiParam(name = "actionName", value = "actionName", required = true) @RequestParam(name = "actionName", required = true) String actionName

	) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			// A missing task is reported as an error result rather than an exception.
			BpmTaskPo task = bpmTaskRepository.get(taskId);
			if (BeanUtils.isEmpty(task)) {
				result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
				result.setMessage(StateEnum.ERROR_BPMN_TASK.getText());
				result.setCause("该任务已经被不存在");
				return result;
			}
			// 验证权限
			BpmPermissionUtil.validatePression(taskId, actionName, ContextUtil.getCurrentUserId());

			String defId = task.getProcDefId();
			String nodeId = task.getNodeId();
			Map<String, Object> toAgreeMap = Maps.newHashMap();
			toAgreeMap.put("taskId", taskId);
			toAgreeMap.put("actionName", actionName);

			IBpmNodeDefine taskNodeDef = bpmDefineReader.getNode(defId, nodeId);

			// Only sign-task nodes, and only for actions other than "abandon", check whether the
			// user may handle the sign task directly.
			if (!"abandon".equals(actionName) && taskNodeDef.getType().equals(NodeType.SIGNTASK)) {
				IBpmProcInst bpmProcessInstance = bpmInstService.getProcInst(task.getProcInstId());
				notAbandon(task, bpmProcessInstance, toAgreeMap, taskNodeDef);
			}

			NodeAttributes nodeAttributes = taskNodeDef.getLocalProperties();
			// Nodes without local properties fall back to the "common" jump type and show both the
			// path and the opinion.
			String jumpType = nodeAttributes != null ? nodeAttributes.getJumpType()	: "common";
			boolean hidePath =  nodeAttributes != null ? nodeAttributes.isHidePath() : false;
			boolean hideOpinion = nodeAttributes != null ? nodeAttributes.isHideOpinion() : false;

			// 默认常用语
			BpmCommonStatmentPo defaultCommonStatment = bpmCommonStatmentService.getDefault(TaskActionType.AGREE.getKey(),ContextUtil.getCurrentUserId());
			toAgreeMap.put("defaultCommonStatment", defaultCommonStatment);
			toAgreeMap.put("jumpType", jumpType);
			toAgreeMap.put("hidePath", hidePath);
			toAgreeMap.put("hideOpinion", hideOpinion);
			result.setData(toAgreeMap);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	/**
	 * 处理路径
	 * 
	 * @param task
	 * @param defId
	 * @param toAgreeMap
	 * @param taskNodeDef
	 * @param jumpType
	 */
	private void handlePath(BpmTaskPo task, String defId,Map<String, Object> toAgreeMap, IBpmNodeDefine taskNodeDef,String jumpType) {
		List<IBpmNodeDefine> outcomeNodes = taskNodeDef.getOutgoingNodeList();
		List<IBpmNodeDefine> handlerSelectOutcomeNodes = handlerSelectOutgoingNodes(outcomeNodes);
		// Both checks use contains, so a jump type holding both keys fills both the selectable and
		// the free-jump node lists.
		if (jumpType.contains("select")) {// 选择处理路径。
			toAgreeMap.put("outgoingNodes", handlerSelectOutcomeNodes);
			calcUsers(task,toAgreeMap,handlerSelectOutcomeNodes,"outgoingNodesUsersMap");
		}

		if (jumpType.contains(JumpType.FREE.getKey())) {// 自由跳转
			// Free jump offers every node of the definition except start nodes.
			List<IBpmNodeDefine> allNodeDef = bpmDefineReader.findNode(defId);
			List<IBpmNodeDefine> removeList = new ArrayList<IBpmNodeDefine>();
			for (IBpmNodeDefine bpmNodeDef : allNodeDef) {
				if (NodeType.START.equals(bpmNodeDef.getType())) {
					removeList.add(bpmNodeDef);
				}
			}
			allNodeDef.removeAll(removeList);

			toAgreeMap.put("allNodeDef", allNodeDef);
			calcUsers(task,toAgreeMap,allNodeDef,"allNodeDefUsersMap");
		}

		// 排除结束节点的出口路径
		List<IBpmNodeDefine> pathOutgoingNodes = Lists.newArrayList(handlerSelectOutcomeNodes);
		List<IBpmNodeDefine> removeList = new ArrayList<IBpmNodeDefine>();
		for (IBpmNodeDefine bpmNodeDef : pathOutgoingNodes) {
			if (NodeType.END.equals(bpmNodeDef.getType())) {
				removeList.add(bpmNodeDef);
			}
		}
		pathOutgoingNodes.removeAll(removeList);
		toAgreeMap.put("pathOutgoingNodes", pathOutgoingNodes);
		calcUsers(task,toAgreeMap,pathOutgoingNodes,"pathOutgoingNodesUsersMap");
	}

	/**
	 * Does nothing for an empty node list, so the key is then absent from the map. Users are
	 * grouped by node id and stored twice: as a JSON string under key and as the map under key
	 * plus "Object".
	 */
	private void calcUsers(BpmTaskPo task, Map<String, Object> toAgreeMap,List<IBpmNodeDefine> nodeList,String key) {
		if( BeanUtils.isNotEmpty(nodeList) ){
			Map<String,List<Map<String, String>>> userListMap = new HashMap<String,List<Map<String, String>>>();
			for(IBpmNodeDefine nodeDef:nodeList){
				List<BpmIdentity> userList = bpmIdentityService.getByNode(task.getProcInstId(), nodeDef.getNodeId(), true);
				List<Map<String, String>> userMapList = bpmIdentityExtractService.extractUser(userList);
				userListMap.put(nodeDef.getNodeId(), userMapList);
			}
			toAgreeMap.put(key, JacksonUtil.toJsonString(userListMap));
			toAgreeMap.put(key+"Object", userListMap);
		}
	}

	/**
	 * Fills directHandlerSign for a sign-task node. The cast to SignNodeDefine relies on the
	 * caller having checked the node type.
	 */
	private void notAbandon(BpmTaskPo task, IBpmProcInst bpmProcessInstance, Map<String, Object> toAgreeMap,
			IBpmNodeDefine taskNodeDef) {
		DataObjectModel dataObject = bpmBoService.getDataObjectModelByInst(bpmProcessInstance);
		Map<String, Object> variables =  natTaskService.getVariables(task.getTaskId());


		User curUser = ContextUtil.getCurrentUser();
		List<PartyEntity> groups = new ArrayList<>();

		// The user's groups come from the party entities of the account; a failed lookup raises
		// its cause as a BaseException.
		APIResult<List<PartyEntityPo>> entitysResult = partyEntityService.findByAccount(curUser.getAccount());
		if(entitysResult.isSuccess()){
			if(BeanUtils.isNotEmpty( entitysResult.getData() )){
				groups.addAll((Collection) entitysResult.getData());
			}
			List<String> gids = PartyUtil.partyToGroupId(groups);
			List<PrivilegeMode> privilege = signService.getPrivilege(curUser.getUserId(), gids,
					(SignNodeDefine) taskNodeDef, variables, dataObject);
			// directHandlerSign is only ever set to true; when the privilege allows neither mode
			// the key is absent.
			if (privilege.contains(PrivilegeMode.ALL) || privilege.contains(PrivilegeMode.DIRECT)) {
				toAgreeMap.put("directHandlerSign", true);
			}
		}else{
			throw new BaseException(entitysResult.getCause());
		}
	}

	/**
	 * 排除网关节点的出口。
	 * 
	 * @param outgoingNodes
	 * @return
	 */
	private List<IBpmNodeDefine> handlerSelectOutgoingNodes( List<IBpmNodeDefine> outgoingNodes) {
		if(BeanUtils.isEmpty(outgoingNodes)){
			return Collections.emptyList();
		}
		List<IBpmNodeDefine> returnList = new ArrayList<IBpmNodeDefine>();
		for (IBpmNodeDefine bpmNodeDef : outgoingNodes) {
			NodeType nodeType = bpmNodeDef.getType();
			if (NodeType.EXCLUSIVEGATEWAY.equals(nodeType) || NodeType.INCLUSIVEGATEWAY.equals(nodeType)	|| NodeType.PARALLELGATEWAY.equals(nodeType)) {
				returnList.addAll(handlerSelectOutgoingNodes(bpmNodeDef.getOutgoingNodeList()));
			} else {
				returnList.add(bpmNodeDef);
			}
		}
		return returnList;
	}

	
	
}
