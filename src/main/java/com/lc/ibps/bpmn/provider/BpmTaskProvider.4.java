package com.lc.ibps.bpmn.provider;

import com.google.common.collect.Maps;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.PartyEntity;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.core.entity.ResultMessage;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmTaskMgrService;
import com.lc.ibps.bpmn.api.IBpmTaskService;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.constant.TaskActionType;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.node.Button;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.service.BpmTaskService;
import com.lc.ibps.bpmn.api.service.SignService;
import com.lc.ibps.bpmn.persistence.entity.BpmCommonStatmentPo;
import com.lc.ibps.bpmn.persistence.entity.BpmExecPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.persistence.model.DoAddSignTaskVo;
import com.lc.ibps.bpmn.repository.BpmExecRepository;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskChangeRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.service.BpmCommonStatmentService;
import com.lc.ibps.bpmn.utils.BpmButtonUtil;
import com.lc.ibps.bpmn.utils.BpmExecUtil;
import com.lc.ibps.bpmn.utils.BpmPermissionUtil;
import com.lc.ibps.bpmn.utils.PartyUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.org.api.IPartyEntityService;
import com.lc.ibps.org.api.IPartyGroupService;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.DefaultPartyUserPo;
import com.lc.ibps.org.party.persistence.entity.PartyEntityPo;
import com.lc.ibps.org.party.persistence.entity.PartyGroupPo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

@Api(tags= "流程任务", value = "流程任务控制类")
@Service
public class BpmTaskProvider extends GenericProvider implements IBpmTaskService, IBpmTaskMgrService  {
	@Resource
	private BpmTaskService bpmTaskService;
	@Resource
	private BpmTaskRepository bpmTaskRepository;
	@Resource
	private BpmTaskChangeRepository bpmTaskChangeRepository;
	@Resource
	private IBpmDefineReader bpmDefineReader;
	@Resource
	private SignService signService;
	@Resource
	private BpmExecRepository bpmExecRepository;
	
	@Resource
	private BpmCommonStatmentService bpmCommonStatmentService;
	
	@Autowired
	private IPartyUserService partyUserService;
	
	@Autowired
	private IPartyEntityService partyEntityService;
	
	@Autowired
	private IPartyGroupService partyGroupService;
	
	
	
	/**
	 * 判断当前用户是否有权操作
	 * @param taskId
	 * @param action
	 * @throws Exception 
	 */
	private void validatePression(String taskId,String action) throws Exception {
		// An empty taskId or action, or a task that no longer exists, returns without throwing, so
		// the caller goes on as if permitted.
		if(StringUtil.isEmpty(taskId) || StringUtil.isEmpty(action)) return;
		BpmTaskPo task  = (BpmTaskPo)bpmTaskRepository.get(taskId);
		if(task==null) return;//任务已走完了
		boolean mark = false;
		User defaultUser = ContextUtil.getCurrentUser();
		if(!defaultUser.isSuper()) {
			List<Map<String, String>> users=bpmTaskService.getUserByTask(taskId);
			List<DefaultPartyUserPo> userList=null;
			List<PartyGroupPo> grouplist=null;
			String userId=defaultUser.getUserId();
			String pgId=null;
			String pgIdTemp = null;
			// 获得拥有任务的用户组处理权限，且被指定为处理人
			APIResult<List<PartyGroupPo>> rstGroup=partyGroupService.findGroupByUserId(userId);
            if(!rstGroup.isSuccess()){
            	throw new BaseException(rstGroup.getCause());
            }
            grouplist=(List<PartyGroupPo>) rstGroup.getData();
			if(BeanUtils.isNotEmpty(grouplist)){
				for(PartyGroupPo partyGroupPo:grouplist){
					pgIdTemp=partyGroupPo.getId();
					BpmTaskAssignRepository bpmTaskAssignRepository=(BpmTaskAssignRepository) AppUtil.getBean(BpmTaskAssignRepository.class);
					List<BpmTaskAssignPo> bpmTaskAssignPos=bpmTaskAssignRepository.getByTask(taskId);
					for(BpmTaskAssignPo bpmTaskAssignPo:bpmTaskAssignPos){
						String bpmtId=bpmTaskAssignPo.getExecutor();
						if(StringUtil.isNotEmpty(bpmtId)){
							pgId=pgIdTemp;
						}
					}
				}
			}
			// 有用户组权限，且被指定为处理人
			if(StringUtil.isNotEmpty(pgId)){
				mark=true;
			}else{
				APIResult<List<DefaultPartyUserPo>> rst=null;
				String type="";
				for(Map<String, String> user:users){
					// A "party" entry names a party to expand into its users; any other entry is
					// compared directly as a user id.
					if("party".equals(user.get("type"))){
						type=user.get("partyType");
						rst=partyUserService.findByParty(user.get("id"), type);
						if(rst.isSuccess()){
							userList=(List<DefaultPartyUserPo>) rst.getData();
							if(containsUser(userList,defaultUser)){
								mark=true;
								break;
							}
						}else{
							// A failed party lookup aborts the whole check instead of trying the
							// remaining entries.
							throw new BaseException(rst.getCause());
						}
					}else{
						if(user.containsKey("id") && userId.equals(user.get("id").toString())){
							mark=true;
							break;
						}
					}
				}
			}
			
			// A user listed in a running task-change record for this task also passes, even when
			// the group and assignee checks above found nothing.
			users = bpmTaskChangeRepository.findUserByTask(taskId, "running");
			for(Map<String, String> user : users){
				if(user.containsKey("id") && userId.equals(user.get("id").toString())){
					mark=true;
					break;
				}
			}
			
		}else{
			mark = true;
		}
		
		// Being a candidate is not enough: the action must also match a button alias offered on
		// this node for this user and their groups. A super user skips only the candidate check.
		if(mark) {
			String defId = task.getProcDefId();
			String nodeId = task.getNodeId();
			IBpmNodeDefine taskNodeDef = bpmDefineReader.getNode(defId, nodeId);
			List<PartyEntity> groups = new ArrayList<PartyEntity>();
			APIResult<List<PartyEntityPo>> rst = partyEntityService.findByAccount(defaultUser.getAccount());
			// A failed lookup of the user's own parties aborts the check; an empty result just
			// leaves the group id list empty.
			if(!rst.isSuccess()){
				throw new BaseException(rst.getCause());
			}
			if(BeanUtils.isNotEmpty(rst.getData())){
				groups.addAll((Collection) rst.getData());
			}
			List<String> gids = PartyUtil.partyToGroupId(groups);	
			List<Button> buttons = BpmButtonUtil.getButtons(taskNodeDef, task, defaultUser.getUserId(), gids);
			for(Button button:buttons) {
				if(action.equals(button.getAlias())) {
					return;
				}
			}
		}
		
		// A plain Exception is thrown here, so callers report it through their generic catch
		// branch.
		throw new Exception("您没有执行该操作的权限."); 
	}
	
	/**
	 * 判断用户是否存在
	 * @param userList
	 * @param defaultUser
	 * @return
	 */
	private boolean containsUser(List<DefaultPartyUserPo> userList,User defaultUser){
		if(BeanUtils.isEmpty(userList)){
			return false;
		}
		// The raw cast assumes every DefaultPartyUserPo implements User; users are matched by
		// userId only, never by account.
		for(User u:(List<User>) (List) userList){
			if(u.getUserId().equals(defaultUser.getUserId())){
				return true;
			}
		}
		return false;
	}
	
	@ApiOperation(value = "驳回", notes = "驳回")
	@Override
	public APIResult<Map<String, Object>> toReject( @ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			BpmPermissionUtil.validatePression(taskId, ActionType.REJECT.getKey(),ContextUtil.getCurrentUserId());
			BpmTaskPo  task = (BpmTaskPo)bpmTaskRepository.get(taskId);
			//任务如果为空表示已经处理过
			if(BeanUtils.isEmpty(task)) {
				result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
				result.setMessage(StateEnum.ERROR_BPMN_TASK.getText());
				result.setCause("该任务已经完成！");
				return result;
			}
			String procDefId = task.getProcDefId();
			String nodeId = task.getNodeId();
			BpmExecPo currExec = bpmExecRepository.getByTaskId(taskId);
			List<IBpmNodeDefine> hisBpmNodeDefs = BpmExecUtil.getHistoryListBpmNodeDefine(currExec, procDefId, nodeId,"pre");
			//去重
			hisBpmNodeDefs = new ArrayList<IBpmNodeDefine>(new HashSet<IBpmNodeDefine>(hisBpmNodeDefs));
			//去除当前节点
			for(Iterator<IBpmNodeDefine> iterator = hisBpmNodeDefs.iterator(); iterator.hasNext();) {
				IBpmNodeDefine iBpmNodeDefine = iterator.next();
				// The current node is removed by a case-insensitive id match, so it can never be
				// offered as its own reject target.
				if(iBpmNodeDefine.getNodeId().equalsIgnoreCase(nodeId)){
					iterator.remove();
				}
			}
			//得到当前节点
			IBpmNodeDefine currNode = (IBpmNodeDefine)bpmDefineReader.getNode(procDefId, nodeId);
			
			//判断是否允许驳回
			String rejectType = currNode.getLocalProperties().getRejectType();
			
			// rejectType "forbidden" blocks every reject variant; the check is case-insensitive.
			if("forbidden".equalsIgnoreCase(rejectType)){
				throw new PermissionException("本节点禁止驳回！");
			}
			
			//如果是指定
			String rejectSection = currNode.getLocalProperties().getRejectSection();
			// Entries of rejectSection are compared to node ids exactly as written and
			// case-sensitively, so "a, b" keeps the leading space on " b" and never matches node
			// "b".
			if(StringUtil.isNotBlank(rejectType) && "section".equalsIgnoreCase(rejectType) && StringUtil.isNotBlank(rejectSection)){
				java.util.List<String> sections = Arrays.asList(rejectSection.split(","));
				for(Iterator<IBpmNodeDefine> iterator = hisBpmNodeDefs.iterator(); iterator.hasNext();) {
					IBpmNodeDefine iBpmNodeDefine = iterator.next();
					if(!sections.contains(iBpmNodeDefine.getNodeId())){
						iterator.remove();
					}
				}
			}
			List<IBpmNodeDefine> bpmExecUserNode = new ArrayList<IBpmNodeDefine>();//实际驳回到目标节点
			List<IBpmNodeDefine> bpmExecGoMapUserNode = new ArrayList<IBpmNodeDefine>();//图表实际线路走向驳回到目标节点图表
			List<String> nodeids = new ArrayList<String>();//避免重复
			String procInstId = task.getProcInstId();
			for(IBpmNodeDefine node :hisBpmNodeDefs){
				// nodeids guards by node id, because the HashSet above removes duplicates only by
				// object equality.
				if(node.getType().equals(NodeType.USERTASK) 
						&& !nodeids.contains(node.getNodeId()) 
							){
					bpmExecUserNode.add(node);
					nodeids.add(node.getNodeId());
					boolean isHavePre=BpmExecUtil.hasAndOrGateway(procInstId, node.getNodeId(), "pre");
					boolean isHaveAfter=BpmExecUtil.hasAndOrGateway(procInstId, node.getNodeId(), "after");
					// A node with an and/or gateway both before and after it in this instance
					// stays a reject target but is left out of the chart-route list.
					if(!(isHavePre && isHaveAfter)){
						bpmExecGoMapUserNode.add(node);
					}
				}
			}
			
			// The default statement is the current user's saved opinion for reject, passed back
			// for the form to prefill.
			BpmCommonStatmentPo defaultCommonStatment = bpmCommonStatmentService.getDefault(TaskActionType.REJECT.getKey(),ContextUtil.getCurrentUserId());//自定义意见
			Map<String, Object> toRejectMap = Maps.newHashMap();
			toRejectMap.put("taskId", taskId);
			toRejectMap.put("bpmExecUserNode", bpmExecUserNode);
			toRejectMap.put("bpmExecGoMapUserNode", bpmExecGoMapUserNode);
			toRejectMap.put("defaultCommonStatment", defaultCommonStatment);
			result.setData(toRejectMap);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
	
	@ApiOperation(value = "驳回发起人", notes = "驳回发起人")
	@Override
	public APIResult<Map<String, Object>> toRejectStarter( @ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			BpmPermissionUtil.validatePression(taskId, ActionType.REJECT_TO_START.getKey(),ContextUtil.getCurrentUserId());
			toReject(taskId, result);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
	
	@ApiOperation(value = "驳回上一步", notes = "驳回上一步")
	@Override
	public APIResult<Map<String, Object>> toRejectToPrevious( @ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			BpmPermissionUtil.validatePression(taskId, ActionType.REJECT_TO_PREVIOUS.getKey(),ContextUtil.getCurrentUserId());
			toReject(taskId, result);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
	
	/**
	 * Shared by toRejectStarter and toRejectToPrevious. A missing task sets an error state and
	 * returns normally, while a forbidden node throws back into the caller's catch.
	 */
	private void toReject(String taskId, APIResult<Map<String, Object>> result) {
		BpmTaskPo  task = (BpmTaskPo)bpmTaskRepository.get(taskId);
		//任务如果为空表示已经处理过
		if(BeanUtils.isEmpty(task)) {
			result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
			result.setMessage(StateEnum.ERROR_BPMN_TASK.getText());
			result.setCause("该任务已经完成！");
			return;
		}
		//得到当前节点
		IBpmNodeDefine currNode = (IBpmNodeDefine)bpmDefineReader.getNode(task.getProcDefId(), task.getNodeId());
		//判断是否允许驳回
		String rejectType = currNode.getLocalProperties().getRejectType();
		
		if("forbidden".equalsIgnoreCase(rejectType)){
			throw new PermissionException("本节点禁止驳回！");
		}
		
		BpmCommonStatmentPo defaultCommonStatment = bpmCommonStatmentService.getDefault(ActionType.REJECT.getKey(),ContextUtil.getCurrentUserId());//自定义意见
		
		Map<String, Object> toRejectMap = Maps.newHashMap();
		toRejectMap.put("taskId", taskId);
		toRejectMap.put("defaultCommonStatment", defaultCommonStatment);
		result.setData(toRejectMap);
	}
	
	@ApiOperation(value = "驳回", notes = "驳回")
	@Override
	public APIResult<Map<String, Object>> toRejectToStart( @ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			// The action key is REJECT_TO_START here, and the same key selects the default
			// statement below.
			validatePression(taskId,ActionType.REJECT_TO_START.getKey());
			BpmTaskPo  task = (BpmTaskPo)bpmTaskRepository.get(taskId);
			//任务如果为空表示已经处理过
			if(BeanUtils.isEmpty(task)) {
				result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
				result.setMessage(StateEnum.ERROR_BPMN_TASK.getText());
				result.setCause("该任务已经完成！");
				return result;
			}
			//得到当前节点
			IBpmNodeDefine currNode = (IBpmNodeDefine)bpmDefineReader.getNode(task.getProcDefId(), task.getNodeId());
			//判断是否允许驳回
			String rejectType = currNode.getLocalProperties().getRejectType();
			
			if("forbidden".equalsIgnoreCase(rejectType)){
				throw new PermissionException("本节点禁止驳回！");
			}
						
			BpmCommonStatmentPo defaultCommonStatment = bpmCommonStatmentService.getDefault(ActionType.REJECT_TO_START.getKey(),ContextUtil.getCurrentUserId());//自定义意见
			
			Map<String, Object> toRejectMap = Maps.newHashMap();
			toRejectMap.put("taskId", taskId);
			toRejectMap.put("defaultCommonStatment", defaultCommonStatment);
			result.setData(toRejectMap);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
	
	@ApiOperation(value="跳转添加会签任务", notes = "跳转添加会签任务")
	@Override
	public APIResult<Map<String, Object>> toAddSignTask(@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			// The permission check uses the literal action "addSign". The taskId is added as a
			// variable even when the check fails.
			BpmPermissionUtil.validatePression(taskId, "addSign",ContextUtil.getCurrentUserId());
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		result.addVariable("taskId", taskId);
		return result;
	}
	
	@ApiOperation(value = "会签任务-补签", notes = "会签任务-补签", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Override
	public APIResult<Void> doAddSignTask(@ApiParam(name = "doAddSignTaskVo", value = "操作的数据", required = true) @RequestBody(required = true) DoAddSignTaskVo doAddSignTaskVo) {
		APIResult<Void> result = new APIResult<Void>();
		
		String taskId = doAddSignTaskVo.getTaskId();
		String userId = doAddSignTaskVo.getAddSignTaskUserId();
		String messageType = doAddSignTaskVo.getMessageType();
		String addReason = doAddSignTaskVo.getAddReason();
		
		User curUser = ContextUtil.getCurrentUser();
		try {
			// Both user ids and message types are comma-separated. A null field throws inside the
			// try and ends up as an error result. A result of 1 is taken as success.
			ResultMessage addSignTask =  signService.addSignTask(curUser.getUserId(), ContextUtil.isSuper(), taskId, userId.split(","), messageType.split(","), addReason);
			if(addSignTask.getResult()==1){
	            result.setMessage("补签成功");
            }else{
                result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
    			result.setMessage(StateEnum.ERROR_BPMN_TASK.getText());
    			result.setCause("补签失败,"+addSignTask.getMessage());
            }
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
	
	@ApiOperation(value = "跳转到终止流程界面", notes = "跳转到终止流程界面")
	@Override
	public APIResult<Map<String, Object>> toEndProcess( @ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			// taskId may hold several comma-separated ids. Each one must pass the endProcess
			// check, and the first failure stops the loop. The original string is returned
			// unchanged.
			String[] ids = StringUtil.split(taskId, ",");
			for(String id : ids) {
				validatePression(id,"endProcess");
			}
			// The default statement is looked up by the manual-end status key, not by an action
			// key.
			BpmCommonStatmentPo defaultCommonStatment = bpmCommonStatmentService.getDefault(ProcInstStatus.STATUS_MANUAL_END.getKey(),ContextUtil.getCurrentUserId());//自定义意见
			Map<String, Object> toEndProcessMap = Maps.newHashMap();
			toEndProcessMap.put("taskId", taskId);
			toEndProcessMap.put("defaultCommonStatment", defaultCommonStatment);
			result.setData(toEndProcessMap);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

}
