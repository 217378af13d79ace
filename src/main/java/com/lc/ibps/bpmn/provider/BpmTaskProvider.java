package com.lc.ibps.bpmn.provider;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.PartyEntity;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.form.vo.FormPermissionVo;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.monitor.StopWatchUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmTaskMgrService;
import com.lc.ibps.bpmn.api.IBpmTaskService;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.model.define.NodeAttributes;
import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.form.IFormModel;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.Button;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.nat.task.NatTaskService;
import com.lc.ibps.bpmn.api.service.BpmApprovalService;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmDefineService;
import com.lc.ibps.bpmn.api.service.BpmFormService;
import com.lc.ibps.bpmn.api.service.BpmIdentityService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmTaskActionService;
import com.lc.ibps.bpmn.api.service.BpmTaskManagerService;
import com.lc.ibps.bpmn.api.service.BpmTaskService;
import com.lc.ibps.bpmn.api.service.DataObjectHandler;
import com.lc.ibps.bpmn.api.service.DiagramService;
import com.lc.ibps.bpmn.api.service.SignService;
import com.lc.ibps.bpmn.domain.BpmTask;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmApproveRepository;
import com.lc.ibps.bpmn.repository.BpmBusRelRepository;
import com.lc.ibps.bpmn.repository.BpmExecRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskChangeRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.service.BpmCommonStatmentService;
import com.lc.ibps.bpmn.utils.BpmButtonUtil;
import com.lc.ibps.bpmn.utils.PartyUtil;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.form.api.IBoInstanceService;
import com.lc.ibps.form.api.IFormRightsMgrService;
import com.lc.ibps.org.api.IPartyEntityService;
import com.lc.ibps.org.api.IPartyGroupService;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.PartyEntityPo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

@Api(tags = "流程任务", value = "流程任务控制类")
@Service
public class BpmTaskProvider extends GenericProvider implements IBpmTaskService, IBpmTaskMgrService {

	@Resource
	private BpmTaskService bpmTaskService;
	@Resource
	private BpmTaskRepository bpmTaskRepository;
	@Resource
	private BpmTaskChangeRepository bpmTaskChangeRepository;
	@Resource
	private BpmProcInstService bpmInstService;
	@Resource
	private BpmFormService bpmFormService;
	@Resource
	private BpmBoService bpmBoService;
	@Resource
	private DataObjectHandler dataObjectHandler;
	@Resource
	private IBpmDefineReader bpmDefineReader;
	@Resource
	private BpmApproveRepository bpmApproveRepository;
	@Resource
	private BpmDefineService bpmDefineService;
	@Resource
	private BpmTaskActionService bpmTaskActionService;
	@Resource
	private NatTaskService natTaskService;
	@Resource
	private SignService signService;
	@Resource
	private BpmTaskManagerService bpmTaskManagerService;
	@Resource
	private DiagramService diagramService;
	@Resource
	private BpmApprovalService bpmApprovalService;
	@Resource
	private BpmExecRepository bpmExecRepository;
	@Resource
	private BpmIdentityExtractService bpmIdentityExtractService;
	@Resource
	private BpmIdentityService bpmIdentityService;
	@Resource
	private BpmCommonStatmentService bpmCommonStatmentService;
	@Resource
	private BpmBusRelRepository bpmBusRelRepository;
	@Resource
	private BpmInstRepository bpmProcInstRepository;
	@Autowired
	private IFormRightsMgrService formRightsMgrService;
	@Autowired
	protected IBoInstanceService boInstanceService;
	@Autowired
	private IPartyUserService partyUserService;
	@Autowired
	private IPartyEntityService partyEntityService;
	@Autowired
	private IPartyGroupService partyGroupService;

	@ApiOperation(value = "流程任务列表(分页)", notes = "根据传入参数查询，并返回流程任务列表")
	@Override
	public APIResult<APIPageList<BpmTaskPo>> query(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody APIRequest request) {

		APIResult<APIPageList<BpmTaskPo>> result = new APIResult<APIPageList<BpmTaskPo>>();

		try {
			QueryFilter queryFilter = getQueryFilter(request);
			String status =RequestUtil.getString(request, "status");
			if (StringUtil.isNotEmpty(status)) {
				queryFilter.addParamsFilter("tcStatus", status);
			}
			User curUser = ContextUtil.getCurrentUser();
			List<BpmTaskPo> list = bpmTaskRepository.query(queryFilter, curUser.getUserId(), curUser.isSuper());
			bpmTaskRepository.setBuildInternal();
			bpmTaskRepository.buildInternal(list);
			bpmTaskRepository.removeBuildInternal();
			APIPageList<BpmTaskPo> apiPageList = getAPIPageList(list);
			result.setData(apiPageList);
		} catch(Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "查询", notes = "根据id查询")
	@Override
	public APIResult<BpmTaskPo> get(@ApiParam(name = "id", value = "查询id", required = true) @RequestParam(value = "id", required = true) String id) {
		APIResult<BpmTaskPo> result = new APIResult<BpmTaskPo>();

		try {
			BpmTaskPo bpmTask = null;
			if (StringUtil.isNotEmpty(id)) {
				bpmTask = bpmTaskRepository.get(id);
			}
			result.setData(bpmTask);
		} catch(Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(),
					StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}


	@ApiOperation(value = "保存【流程任务】信息", notes = "保存【流程任务】信息", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Override
	public APIResult<Void> save(@ApiParam(name = "bpmTaskPo", value = "保存的数据", required = true) @RequestBody BpmTaskPo bpmTaskPo) {

		APIResult<Void> result = new APIResult<Void>();

		try {

			BpmTask bpmTask = (BpmTask) bpmTaskRepository.newInstance(bpmTaskPo);
			// 保存实体
			bpmTask.save();
			result.setMessage("保存流程任务成功");

		} catch(Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}

		return result;
	}

	@ApiOperation(value = "删除", notes = "批量删除【流程任务】记录", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Override
	public APIResult<Void> remove(@ApiParam(name = "ids", value = "ids,多个逗号分隔", required = true) @RequestParam(name = "ids", required = true) String[] ids) {

		APIResult<Void> result = new APIResult<Void>();

		try {
			BpmTask bpmTask = (BpmTask) bpmTaskRepository.newInstance();
			// 删除实体
			bpmTask.deleteByIds(ids);
			result.setMessage("删除流程任务成功");
		} catch(Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(),
					StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}


	@ApiOperation(value = "管理员处理任务页面", notes = "管理员处理任务页面")
	@Override
	public APIResult<Map<String, Object>> doNext(@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			String lockUser = bpmTaskRepository.isLock(taskId);
			String suspendState = "0";
			BpmTaskPo task = bpmTaskRepository.get(taskId);
			if (BeanUtils.isNotEmpty(task)) {
				suspendState = String.valueOf(task.getSuspendState());
			}
			Map<String, Object> doNextMap = Maps.newHashMap();
			doNextMap.put("lockUser", lockUser);
			doNextMap.put("suspendState", suspendState);
			doNextMap.put("taskId", taskId);
			//是否代办页面
			doNextMap.put("actionEntry", "approval");
			result.setData(doNextMap);
		} catch(Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "用户跳转到任务处理页面", notes = "用户跳转到任务处理页面")
	@Override
	public APIResult<Map<String, Object>> toStart(@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			String lockUser = bpmTaskRepository.isLock(taskId);
			String suspendState = "0";
			BpmTaskPo task = bpmTaskRepository.get(taskId);
			if (BeanUtils.isNotEmpty(task)) {
				suspendState = String.valueOf(task.getSuspendState());
			}
			Map<String, Object> toStartMap = Maps.newHashMap();
			toStartMap.put("lockUser", lockUser);
			toStartMap.put("suspendState", suspendState);
			toStartMap.put("taskId", taskId);
			//是否代办页面
			toStartMap.put("actionEntry", "dealt");
			result.setData(toStartMap);
		} catch(Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}


	@ApiOperation(value = "获取任务的详情", notes = "获取任务的详情")
	@Override
	public APIResult<Map<String, Object>> getFormData(@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId,
													  @RequestParam(name = "actionEntry", required = false) String actionEntry) {

		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		
		User curUser = ContextUtil.getCurrentUser();

		Map<String, Object> map = Maps.newHashMap();

		DataObjectModel dataObject = null;
		IFormModel formModel = null;
		String permissions = "";
		List<Button> buttons = null;

		// 打印辅助类
		String localId = UniqueIdUtil.getId();
		String step = "stop watch getFormData";

		StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "bpmTaskRepository.get");

		try {
			BpmTaskPo task = bpmTaskRepository.get(taskId);
			// 如果任务不存在。
			if (BeanUtils.isEmpty(task)) {
				result.setState(StateEnum.ERROR_BPMN_NO_TASK.getCode());
				result.setMessage(StateEnum.ERROR_BPMN_NO_TASK.getText());
				result.setCause("任务不存在，可能已经被处理了.");
				return result;
			}
			String procInstId = task.getProcInstId();
			String defId = task.getProcDefId();
			String nodeId = task.getNodeId();

			StopWatchUtil.stopAndStartNewLocal(localId, step, "bpmInstService.getProcInst");
			// 根据流程实例ID查询流程实例。
			IBpmProcInst bpmProcessInstance = bpmInstService.getProcInst(procInstId);

			StopWatchUtil.stopAndStartNewLocal(localId, step, "bpmFormService.getByDefId");
			formModel = bpmFormService.getByDefId(defId, nodeId, bpmProcessInstance);

			StopWatchUtil.stopAndStartNewLocal(localId, step, "bpmBoService.getDataObjectModelByInst");
			dataObject = bpmBoService.getDataObjectModelByInst(bpmProcessInstance);

			if (BeanUtils.isNotEmpty(formModel) && FormCategory.INNER.equals(formModel.getType())) {
				Map<String, String> rightsMap = new HashMap<String, String>();
				rightsMap.put("flowKey", bpmProcessInstance.getProcDefKey());
				rightsMap.put("nodeId", nodeId);

				StopWatchUtil.stopAndStartNewLocal(localId, step, "formRightsMgrService.getPermission2");
				APIResult<String> permissionsResult = formRightsMgrService.getPermission2(
						new FormPermissionVo(formModel.getFormSource(), ContextUtil.getCurrentUserId(),
								formModel.getKey(), rightsMap));

				if (!permissionsResult.isSuccess()) {
					throw new BaseException(permissionsResult.getCause());
				}
				permissions = permissionsResult.getData();
			}

			StopWatchUtil.stopAndStartNewLocal(localId, step, "bpmDefineReader.getNode");
			IBpmNodeDefine taskNodeDef = bpmDefineReader.getNode(defId, nodeId);

			List<PartyEntity> groups = new ArrayList<PartyEntity>();

			StopWatchUtil.stopAndStartNewLocal(localId, step, "partyEntityService.findByAccount");
			APIResult<List<PartyEntityPo>> entitysResult = partyEntityService.findByAccount(curUser.getAccount());
			if (!entitysResult.isSuccess()) {
				throw new BaseException(entitysResult.getCause());
			}
			if (BeanUtils.isNotEmpty(entitysResult.getData())) {
				groups.addAll((Collection) entitysResult.getData());
			}

			StopWatchUtil.stopAndStartNewLocal(localId, step, "PartyUtil.partyToGroupId");
			List<String> gids = PartyUtil.partyToGroupId(groups);

			// 获取当前用户拥有的按钮。
			StopWatchUtil.stopAndStartNewLocal(localId, step, "getButton");
			buttons = getButton(curUser, dataObject, task, taskNodeDef, gids);

			// 如果是从待办进入
			if ("approval".equals(actionEntry)) {
				StopWatchUtil.stopAndStartNewLocal(localId, step, "BpmButtonUtil.authDefFilterButton");
				// 过滤自定义按钮的权限
				BpmButtonUtil.authDefFilterButton(buttons, task);
			}
			map.put("buttons", buttons);
			map.put("formModel", formModel);
			map.put("boData", BeanUtils.isNotEmpty(dataObject) ? dataObject.getData() : null);
			map.put("version", BeanUtils.isNotEmpty(dataObject) ? dataObject.getVersion() : 0);
			map.put("permissions", permissions);

			boolean isHideOpinion = false;
			boolean isHidePath = false;
			boolean isCommonJumpType = false;
			boolean isEnd = false;

			if (taskNodeDef != null) {
				StopWatchUtil.stopAndStartNewLocal(localId, step, "handlerSelectOutgoingNodes");
				NodeAttributes nodeAttributes = taskNodeDef.getLocalProperties();
				isHideOpinion = BeanUtils.isNotEmpty(nodeAttributes) ? nodeAttributes.isHideOpinion() : isHideOpinion;
				isHidePath =  BeanUtils.isNotEmpty(nodeAttributes) ? nodeAttributes.isHidePath() : isHidePath;
				isCommonJumpType = BeanUtils.isNotEmpty(nodeAttributes) ? nodeAttributes.getJumpType().equals("common") : isCommonJumpType;

				// 根据节点Id拿到出口路径节点
				List<IBpmNodeDefine> outcomeNodes = taskNodeDef.getOutgoingNodeList();
				// 处理outcomeNodes
				List<IBpmNodeDefine> handlerSelectOutcomeNodes = handlerSelectOutgoingNodes(outcomeNodes);
				// 出口还是结束
				List<IBpmNodeDefine> pathOutgoingNodes = Lists.newArrayList(handlerSelectOutcomeNodes);
				List<IBpmNodeDefine> removeList = new ArrayList<IBpmNodeDefine>();
				for (IBpmNodeDefine bpmNodeDef : pathOutgoingNodes) {
					if (NodeType.END.equals(bpmNodeDef.getType())) {
						removeList.add(bpmNodeDef);
					}
				}
				pathOutgoingNodes.removeAll(removeList);
				if(BeanUtils.isEmpty(pathOutgoingNodes)){
					isEnd = true;
				}
			}

			StopWatchUtil.stopAndStartNewLocal(localId, step, "bpmFormService.getFormOpinion");
			// 获取审批意见数据
			Map<String, Object> attributes = bpmFormService.getFormOpinion(defId, procInstId, curUser.getUserId());
			StopWatchUtil.stopAndStartNewLocal(localId, step, "bpmFormService.getFormInstData");
			// 获取审批表单数据
			bpmFormService.getFormInstData(defId, procInstId, curUser.getUserId(),
					formModel.getFormData(), attributes);
			// 流程设计器节点信息
			attributes.put("nodeId", nodeId);
			// 流程实例Id
			attributes.put("proInstId", procInstId);
			//隐藏审批意见
			attributes.put("isHideOpinion", isHideOpinion);
			//隐藏流程导向图
			attributes.put("isHidePath", isHidePath);
			//是否普通跳转
			attributes.put("isCommonJumpType",isCommonJumpType);
			// 是否隐藏任务代理
			attributes.put("isHiddenDelegate", isHiddenDelegate(task));
			//下一步是否为结束
			attributes.put("isEnd", isEnd);
			// 额外属性
			map.put("attributes", attributes);
			result.setData(map);
		} catch(Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		finally {

			// 停止打印
			StopWatchUtil.stopAndPrintLocal(localId, step);
		}
		return result;
	}

}
