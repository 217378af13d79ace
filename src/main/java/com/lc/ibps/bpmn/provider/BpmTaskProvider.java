/*
 * Exposes workflow task operations as service endpoints and wraps every outcome in an APIResult,
 * turning caught exceptions into state codes through setExceptionResult rather than rethrowing
 * them. Page-preparation methods such as getFormData, toAgree, agreeData and the to* reject
 * methods read the task, its node definition and the current user's groups, then build maps of
 * buttons, outgoing paths, candidate users and default phrases for the client. Action methods
 * build an IbpsTaskFinishCmd through getCmd or getCmdFromRequest and hand it to
 * BpmTaskActionService; the synchronous ones usually pass the task ids through a unique-handling
 * validator first. Any validator created this way must be released with
 * HandlerValidationUtil.processAfterInvoke in a finally block. Lock, suspend, assign and end
 * operations delegate to the BpmTask domain object, the instance service or the task manager
 * service.
 */
package com.lc.ibps.bpmn.provider;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.PartyEntity;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.form.vo.FormPermissionVo;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.vo.DataObjectVo;
import com.lc.ibps.base.core.entity.ResultMessage;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.monitor.StopWatchUtil;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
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
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.constant.PrivilegeMode;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.constant.TaskActionType;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.exception.HandlingTaskException;
import com.lc.ibps.bpmn.api.exception.LockedTaskException;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.exception.SuspendException;
import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.model.def.BpmDefLayout;
import com.lc.ibps.bpmn.api.model.define.BpmDefineAttributes;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;
import com.lc.ibps.bpmn.api.model.define.NodeAttributes;
import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.form.IFormModel;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.image.BpmProcessStatusColor;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.Button;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.api.model.node.ProcBoDefine;
import com.lc.ibps.bpmn.api.model.node.SignNodeDefine;
import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;
import com.lc.ibps.bpmn.api.model.vo.QualifiedExecutor;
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
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.core.model.var.BpmVariableDefine;
import com.lc.ibps.bpmn.domain.BpmTask;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmBusRelPo;
import com.lc.ibps.bpmn.persistence.entity.BpmCommonStatmentPo;
import com.lc.ibps.bpmn.persistence.entity.BpmExecPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskChangePo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.persistence.model.DoAddSignTaskVo;
import com.lc.ibps.bpmn.repository.BpmApproveRepository;
import com.lc.ibps.bpmn.repository.BpmBusRelRepository;
import com.lc.ibps.bpmn.repository.BpmExecRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskAssignRepository;
import com.lc.ibps.bpmn.repository.BpmTaskChangeRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.service.BpmCommonStatmentService;
import com.lc.ibps.bpmn.utils.BpmButtonUtil;
import com.lc.ibps.bpmn.utils.BpmExecUtil;
import com.lc.ibps.bpmn.utils.BpmIdentityUtil;
import com.lc.ibps.bpmn.utils.BpmPermissionUtil;
import com.lc.ibps.bpmn.utils.BpmUtil;
import com.lc.ibps.bpmn.utils.FlowStatusColorUtil;
import com.lc.ibps.bpmn.utils.PartyUtil;
import com.lc.ibps.bpmn.vo.BpmActionAbandonVo;
import com.lc.ibps.bpmn.vo.BpmActionAgreeBatchVo;
import com.lc.ibps.bpmn.vo.BpmActionAgreeVo;
import com.lc.ibps.bpmn.vo.BpmActionOpposeBatchVo;
import com.lc.ibps.bpmn.vo.BpmActionOpposeVo;
import com.lc.ibps.bpmn.vo.BpmActionRejectPreviousVo;
import com.lc.ibps.bpmn.vo.BpmActionRejectStarterVo;
import com.lc.ibps.bpmn.vo.BpmActionRejectVo;
import com.lc.ibps.bpmn.vo.BpmActionRevokeVo;
import com.lc.ibps.bpmn.vo.BpmActionSaveVo;
import com.lc.ibps.bpmn.vo.BpmActionTriggerVo;
import com.lc.ibps.bpmn.vo.BpmTaskAgreeDataVo;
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
import com.lc.ibps.org.party.persistence.entity.DefaultPartyUserPo;
import com.lc.ibps.org.party.persistence.entity.PartyEntityPo;
import com.lc.ibps.org.party.persistence.entity.PartyGroupPo;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Resource;

import net.sf.json.JSONObject;
import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Service entry points for workflow task actions such as agree, save, revoke
 * and oppose, both synchronous and asynchronous.
 *
 * Each synchronous action here has an Async twin that passes the same command to finishTaskAsync
 * and reports only that it was submitted. Only the synchronous abandon, reject and rejectToStarter
 * run the repeat-handling check. Trigger and every Async variant skip it.
 */
@Api(tags = "流程任务", value = "流程任务控制类")
@Service
public class BpmTaskProvider extends GenericProvider implements IBpmTaskService, IBpmTaskMgrService {

	/**
	 * Used only by the private validatePression, which asks it for the users and parties a task is
	 * assigned to.
	 */
	@Resource
	private BpmTaskService bpmTaskService;
	/**
	 * Central store for task records; almost every method looks the task up here first, and a null
	 * result is treated as a task already handled or missing.
	 */
	@Resource
	private BpmTaskRepository bpmTaskRepository;
	/**
	 * Task change records are queried with status "running"; a running record hides the delegate
	 * button and also grants handling rights in validatePression.
	 */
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
	/**
	 * Reads process and node definitions by definition id; node local properties from here drive
	 * jump type, hidden path, hidden opinion and reject rules.
	 */
	@Resource
	private IBpmDefineReader bpmDefineReader;
	@Resource
	private BpmApproveRepository bpmApproveRepository;
	@Resource
	private BpmDefineService bpmDefineService;
	@Resource
	private BpmTaskActionService bpmTaskActionService;
	/**
	 * Supplies the engine variables of a task, which the sign privilege check in
	 * putDirectHandlerSign evaluates.
	 */
	@Resource
	private NatTaskService natTaskService;
	/**
	 * Decides sign-task privileges and performs add-sign in doAddSignTask.
	 */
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
	/**
	 * Turns resolved BpmIdentity lists into plain user maps for the path selection dialogs.
	 */
	@Resource
	private BpmIdentityExtractService bpmIdentityExtractService;
	/**
	 * Resolves the identities that would handle a given node of a process instance; calcUsers
	 * calls it once per node.
	 */
	@Resource
	private BpmIdentityService bpmIdentityService;
	/**
	 * Looks up the current user's default phrase for an action key, which the dialog-preparation
	 * methods return as defaultCommonStatment.
	 */
	@Resource
	private BpmCommonStatmentService bpmCommonStatmentService;
	@Resource
	private BpmBusRelRepository bpmBusRelRepository;
	/**
	 * Instance repository used for the top-level instance lookup in setCmd and the business-key
	 * lookup in nodeApproval.
	 */
	@Resource
	private BpmInstRepository bpmProcInstRepository;
	/**
	 * Remote form rights service; its result is checked with isSuccess and a failure is raised as
	 * BaseException.
	 */
	@Autowired
	private IFormRightsMgrService formRightsMgrService;
	/**
	 * Remote BO instance service; setCmd uses it to build a data object from posted JSON or to
	 * merge new data into an existing one.
	 */
	@Autowired
	protected IBoInstanceService boInstanceService;
	@Autowired
	private IPartyUserService partyUserService;
	/**
	 * Remote party lookup by account or user id; its entities are converted to group ids that
	 * drive button visibility and sign privileges.
	 */
	@Autowired
	private IPartyEntityService partyEntityService;
	@Autowired
	private IPartyGroupService partyGroupService;

	/**
	 * Pages the tasks visible to the current user, passing the user id and super-user flag to the
	 * repository so that super users are not limited to their own tasks by the query.
	 */
	@ApiOperation(value = "流程任务列表(分页)", notes = "根据传入参数查询，并返回流程任务列表")
	@Override
	public APIResult<APIPageList<BpmTaskPo>> query(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody APIRequest request) {

		APIResult<APIPageList<BpmTaskPo>> result = new APIResult<APIPageList<BpmTaskPo>>();

		try {
			QueryFilter queryFilter = getQueryFilter(request);
			String status =RequestUtil.getString(request, "status");
			// The optional status request parameter becomes the tcStatus filter; an empty value
			// adds no filter at all.
			if (StringUtil.isNotEmpty(status)) {
				queryFilter.addParamsFilter("tcStatus", status);
			}
			User curUser = ContextUtil.getCurrentUser();
			List<BpmTaskPo> list = bpmTaskRepository.query(queryFilter, curUser.getUserId(), curUser.isSuper());
			// buildInternal runs between setBuildInternal and removeBuildInternal; keep the three
			// calls together and in this order so the setting applies only to this list.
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

	/**
	 * Returns a single task record; an empty id skips the lookup and yields a successful result
	 * whose data is null.
	 */
	@ApiOperation(value = "查询", notes = "根据id查询")
	@Override
	public APIResult<BpmTaskPo> get(@ApiParam(name = "id", value = "查询id", required = true) @RequestParam(value = "id", required = true) String id) {
		APIResult<BpmTaskPo> result = new APIResult<BpmTaskPo>();

		try {
			BpmTaskPo bpmTask = null;
			// A missing id is not an error here, unlike most other methods in this class that
			// report a missing task with an error state.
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


	/**
	 * Wraps the posted record in a BpmTask domain object and saves it; any failure is reported
	 * with the generic task error code.
	 */
	@ApiOperation(value = "保存【流程任务】信息", notes = "保存【流程任务】信息", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Override
	public APIResult<Void> save(@ApiParam(name = "bpmTaskPo", value = "保存的数据", required = true) @RequestBody BpmTaskPo bpmTaskPo) {

		APIResult<Void> result = new APIResult<Void>();

		try {

			BpmTask bpmTask = bpmTaskRepository.newInstance(bpmTaskPo);
			// 保存实体
			bpmTask.save();
			result.setMessage("保存流程任务成功");

		} catch(Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}

		return result;
	}

	/**
	 * Deletes task records by id through a fresh domain instance; the ids arrive as an array bound
	 * from a comma-separated request value.
	 */
	@ApiOperation(value = "删除", notes = "批量删除【流程任务】记录", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Override
	public APIResult<Void> remove(@ApiParam(name = "ids", value = "ids,多个逗号分隔", required = true) @RequestParam(name = "ids", required = true) String[] ids) {

		APIResult<Void> result = new APIResult<Void>();

		try {
			BpmTask bpmTask = bpmTaskRepository.newInstance();
			// 删除实体
			bpmTask.deleteByIds(ids);
			result.setMessage("删除流程任务成功");
		} catch(Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(),
					StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}


	/**
	 * Prepares the data for the administrator's handling page without checking any permission; the
	 * client uses lockUser and suspendState to decide what it may do.
	 */
	@ApiOperation(value = "管理员处理任务页面", notes = "管理员处理任务页面")
	@Override
	public APIResult<Map<String, Object>> doNext(@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			String lockUser = bpmTaskRepository.isLock(taskId);
			// A task that no longer exists still gets a successful result, with suspendState left
			// at "0" and lockUser as returned by isLock.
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

	/**
	 * Same data as doNext for a user's own handling page; the only difference is actionEntry
	 * "dealt", which makes getFormData skip the custom button filter.
	 */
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


	/**
	 * Assembles everything the task handling page needs: buttons, form model, BO data and version,
	 * field permissions, and an attributes map with opinions, form data and node display flags.
	 * Each stage is timed with a local stopwatch that is printed in finally, even on early return
	 * or failure.
	 */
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

			// Each stopAndStartNewLocal closes the previous segment and opens one named after the
			// next call, so the printed timings read as a list of the calls that follow.
			StopWatchUtil.stopAndStartNewLocal(localId, step, "bpmInstService.getProcInst");
			// 根据流程实例ID查询流程实例。
			IBpmProcInst bpmProcessInstance = bpmInstService.getProcInst(procInstId);

			StopWatchUtil.stopAndStartNewLocal(localId, step, "bpmFormService.getByDefId");
			formModel = bpmFormService.getByDefId(defId, nodeId, bpmProcessInstance);

			StopWatchUtil.stopAndStartNewLocal(localId, step, "bpmBoService.getDataObjectModelByInst");
			dataObject = bpmBoService.getDataObjectModelByInst(bpmProcessInstance);

			// Field permissions are fetched only for inner forms, keyed by the flow key and node
			// id; for URL or frame forms permissions stays the empty string.
			if (BeanUtils.isNotEmpty(formModel) && FormCategory.INNER.equals(formModel.getType())) {
				Map<String, String> rightsMap = new HashMap<String, String>();
				rightsMap.put("flowKey", bpmProcessInstance.getProcDefKey());
				rightsMap.put("nodeId", nodeId);

				StopWatchUtil.stopAndStartNewLocal(localId, step, "formRightsMgrService.getPermission2");
				APIResult<String> permissionsResult = formRightsMgrService.getPermission2(
						new FormPermissionVo(formModel.getFormSource(), ContextUtil.getCurrentUserId(),
								formModel.getKey(), rightsMap));

				// The remote call reports failure in its result rather than by throwing, so the
				// cause is rethrown as BaseException and ends in the generic task error code.
				if (!permissionsResult.isSuccess()) {
					throw new BaseException(permissionsResult.getCause());
				}
				permissions = permissionsResult.getData();
			}

			StopWatchUtil.stopAndStartNewLocal(localId, step, "bpmDefineReader.getNode");
			IBpmNodeDefine taskNodeDef = bpmDefineReader.getNode(defId, nodeId);

			List<PartyEntity> groups = new ArrayList<PartyEntity>();

			// The user's party entities are looked up by account and reduced to group ids; these
			// ids decide which configured buttons the user may see.
			StopWatchUtil.stopAndStartNewLocal(localId, step, "partyEntityService.findByAccount");
			APIResult<List<PartyEntityPo>> entitysResult = partyEntityService.findByAccount(curUser.getAccount());
			if (!entitysResult.isSuccess()) {
				throw new BaseException(entitysResult.getCause());
			}
			if (BeanUtils.isNotEmpty(entitysResult.getData())) {
				groups.addAll(entitysResult.getData());
			}

			StopWatchUtil.stopAndStartNewLocal(localId, step, "PartyUtil.partyToGroupId");
			List<String> gids = PartyUtil.partyToGroupId(groups);

			// 获取当前用户拥有的按钮。
			StopWatchUtil.stopAndStartNewLocal(localId, step, "getButton");
			// getButton hides or shows delegate and lock-dependent buttons using the task's
			// suspend state, lock user and any running task change.
			buttons = getButton(curUser, dataObject, task, taskNodeDef, gids);

			// 如果是从待办进入
			if ("approval".equals(actionEntry)) {
				StopWatchUtil.stopAndStartNewLocal(localId, step, "BpmButtonUtil.authDefFilterButton");
				// 过滤自定义按钮的权限
				BpmButtonUtil.authDefFilterButton(buttons, task);
			}
			map.put("buttons", buttons);
			map.put("formModel", formModel);
			// When the instance has no BO data object the page gets null data and version 0 rather
			// than an error.
			map.put("boData", BeanUtils.isNotEmpty(dataObject) ? dataObject.getData() : null);
			map.put("version", BeanUtils.isNotEmpty(dataObject) ? dataObject.getVersion() : 0);
			map.put("permissions", permissions);

			// These flags stay false when the node definition cannot be found, so a missing node
			// shows opinions and paths and does not report an end step.
			boolean isHideOpinion = false;
			boolean isHidePath = false;
			boolean isCommonJumpType = false;
			boolean isEnd = false;

			if (taskNodeDef != null) {
				StopWatchUtil.stopAndStartNewLocal(localId, step, "handlerSelectOutgoingNodes");
				NodeAttributes nodeAttributes = taskNodeDef.getLocalProperties();
				isHideOpinion = BeanUtils.isNotEmpty(nodeAttributes) ? nodeAttributes.isHideOpinion() : isHideOpinion;
				isHidePath =  BeanUtils.isNotEmpty(nodeAttributes) ? nodeAttributes.isHidePath() : isHidePath;
				// isCommonJumpType is true only when the jump type equals the common key exactly,
				// unlike handlePath and agreeData, which test with contains or indexOf.
				isCommonJumpType = BeanUtils.isNotEmpty(nodeAttributes) ? nodeAttributes.getJumpType().equals(JumpType.COMMON.getKey()) : isCommonJumpType;

				// 根据节点Id拿到出口路径节点
				List<IBpmNodeDefine> outcomeNodes = taskNodeDef.getOutgoingNodeList();
				// 处理outcomeNodes
				List<IBpmNodeDefine> handlerSelectOutcomeNodes = handlerSelectOutgoingNodes(outcomeNodes);
				// 出口还是结束
				List<IBpmNodeDefine> pathOutgoingNodes = Lists.newArrayList(handlerSelectOutcomeNodes);
				// Matches are collected first and removed afterwards because removing inside the
				// for-each loop would throw ConcurrentModificationException.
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

			// Opinion data is loaded first because getFormInstData adds the form instance data
			// into the same attributes map that is returned under "attributes".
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
			// Every failure, including permission and party lookup failures raised above, is
			// reported with the generic task error code.
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		finally {

			// 停止打印
			StopWatchUtil.stopAndPrintLocal(localId, step);
		}
		return result;
	}

	//获取按钮
	private List<Button> getButton(User curUser, DataObjectModel dataObject, BpmTaskPo task, IBpmNodeDefine taskNodeDef, List<String> gids) {
		// 任务为空的情况
		if(BeanUtils.isEmpty(task)) {
			// With no task there is nothing to base the lock, suspend or delegate filter on, so
			// the configured buttons are returned unfiltered.
			return BpmButtonUtil.getButtons(taskNodeDef,task,dataObject,curUser.getUserId(),gids);
		}

		// Builds the filter parameters for BpmButtonUtil.filterButtons: delegate visibility, user
		// id, super-user flag, suspend state and, only when the task is locked, the lock user.
		Map<String, Object> params = new HashMap<String, Object>();
		IBpmDefineReader reader = AppUtil.getBean(IBpmDefineReader.class);
		IBpmProcDefine<IBpmProcExtendDefine> procDefine = reader.getBpmProcDefine(task.getProcDefId());
		BpmDefineAttributes attributes = procDefine.getBpmProcExtendDefine().getExtendAttributes();
		// Delegation is shown only when the definition allows transfer and the task has no running
		// change record. For example, allowTransTo true with no change records gives
		// isHiddenDelegate false; allowTransTo false always gives true.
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
		// lockUser is added only when set, so filterButtons can tell an unlocked task by the
		// missing key.
		if (StringUtil.isNotEmpty(task.getLockUser())) {
			params.put("lockUser", task.getLockUser());
		}
		return BpmButtonUtil.filterButtons(BpmButtonUtil.getButtons(taskNodeDef,task,dataObject,curUser.getUserId(),gids),params);
	}

	/**
	 * Synchronous batch handling driven by raw request parameters: builds one command for all task
	 * ids, checks each id with the unique-handling validator, then finishes every task through
	 * finishTasks.
	 */
	@ApiOperation(value = "处理任务(批量)", notes = "处理任务(批量)", hidden = true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
	public APIResult<Void> completeBatch(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true)@RequestBody(required = true) APIRequest request){
		APIResult<Void> result= new APIResult<>();
		String taskIds = RequestUtil.getString(request, "taskIds");
		// The raw taskIds value is logged before the command is built so the request is recorded
		// even when building fails.
		logger.info("completeBatch:"+ taskIds);
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			IbpsTaskFinishCmd cmd = getCmdFromRequestForBatch(request);
			validator =  validationForBatch(cmd);
			// Each comma-separated id is checked on its own; an id already being handled raises
			// HandlingTaskException before any task is finished.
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
			// Runs on success and on every error path; validator is still null if building the
			// command failed.
			HandlerValidationUtil.processAfterInvoke(validator);
		}
		return result;
	}

	/**
	 * Creates the unique-handling validator labelled with the action's NodeStatus value; its
	 * message function shows a task's subject, falls back to the raw id when the task is gone, and
	 * gives "" for a blank id.
	 */
	private IHandlerValidator<UniqueHandlerValidation> validationForBatch(IbpsTaskFinishCmd cmd) {
		Function<String, String> executionForMessage = (String id) -> {
			if(StringUtil.isBlank(id)){
				return "";
			}
			BpmTaskPo task = bpmTaskRepository.get(id);
			return BeanUtils.isNotEmpty(task) ? task.getSubject() : id;
		};
		return HandlerValidationUtil.createUniqueHandlerValidator2("流程任务",NodeStatus.fromKey(cmd.getActionName()).getValue(),null,executionForMessage);
	}

	/**
	 * Builds the same validator as validationForBatch, with the same label and message function;
	 * the single-task actions use this one.
	 */
	private IHandlerValidator<UniqueHandlerValidation> validationForCount(IbpsTaskFinishCmd cmd) {
		Function<String, String> executionForMessage = (String id) -> {
			if(StringUtil.isBlank(id)){
				return "";
			}
			BpmTaskPo task = bpmTaskRepository.get(id);
			return BeanUtils.isNotEmpty(task) ? task.getSubject() : id;
		};
		return HandlerValidationUtil.createUniqueHandlerValidator2("流程任务",NodeStatus.fromKey(cmd.getActionName()).getValue(),null,executionForMessage);
	}

	/**
	 * Any validation error becomes HandlingTaskException carrying the error text, which callers
	 * map to ERROR_BPMN_HANDLING_TASK; a null result counts as no error.
	 */
	private void validation(IHandlerValidator<UniqueHandlerValidation> validator, String... taskIds) {
		HandlerValidationErrors errors = validator.validate(taskIds);
		if(null != errors && errors.hasError()){
			throw new HandlingTaskException(errors.toString());
		}
	}

	/**
	 * Asynchronous twin of completeBatch: no unique-handling check, and success only means the
	 * command was handed to finishTasksAsync.
	 */
	@ApiOperation(value = "异步处理任务(批量)", notes = "异步处理任务(批量)", hidden = true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
	public APIResult<Void> completeBatchAsync(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true)@RequestBody(required = true) APIRequest request){
		APIResult<Void> result= new APIResult<>();
		String taskIds = RequestUtil.getString(request, "taskIds");
		logger.info("completeBatch:"+ taskIds);
		try {
			IbpsTaskFinishCmd cmd = getCmdFromRequestForBatch(request);
			bpmTaskActionService.finishTasksAsync(cmd);
			result.setMessage("任务提交成功");
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	/**
	 * Synchronous single-task handling driven by raw request parameters, with the unique-handling
	 * check on the one task id before finishTask.
	 */
	@ApiOperation(value = "处理任务", notes = "处理任务", hidden = true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
	public APIResult<Void> complete(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true)@RequestBody(required = true) APIRequest request) {
		APIResult<Void> apiResult= new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			IbpsTaskFinishCmd cmd = getCmdFromRequest(request);
			// The validator is created only after the command is built, because its label comes
			// from the command's action name.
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


	/**
	 * Asynchronous single-task handling: builds the same command as complete but skips the
	 * unique-handling check and reports only that the task was submitted.
	 */
	@ApiOperation(value = "异步处理任务", notes = "异步处理任务", hidden = true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    public APIResult<Void> completeAsync(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true)@RequestBody(required = true)APIRequest request) {
        APIResult<Void> apiResult= new APIResult<Void>();
        try {
            IbpsTaskFinishCmd cmd = getCmdFromRequest(request);
            logger.info("complete:"+ cmd.getTaskId());
            bpmTaskActionService.finishTaskAsync(cmd);
            apiResult.setMessage("任务提交成功");
        } catch (Exception e) {
        	setExceptionResult(apiResult,StateEnum.ERROR_BPMN_TASK.getCode(),StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
        return apiResult;
    }

	/**
	 * Builds a batch finish command from request parameters; unlike getCmdFromRequest it does not
	 * look up any task, set a data mode, variables or business key.
	 */
	private IbpsTaskFinishCmd getCmdFromRequestForBatch(APIRequest request) {
		// taskIds defaults to "" so the later split in completeBatch has a string to work on.
		String taskIds = RequestUtil.getString(request, "taskIds","");
		String actionName = RequestUtil.getString(request, "actionName");
		String opinion = RequestUtil.getString(request, "opinion");
		String busData = RequestUtil.getString(request, "data");
		String nodeUsers = RequestUtil.getString(request, "nodeUsers");
		String directHandlerSign = RequestUtil.getString(request, "directHandlerSign");
		String backHandMode = RequestUtil.getString(request, "backHandMode");
		String destination="";
		String jumpType = JumpType.COMMON.getKey();

		// Only the first nodeUsers entry supplies jumpType and nodeId. An entry without jumpType
		// sets jumpType to "", which is neither select nor free, so no destination is taken from
		// it.
		if(StringUtil.isNotEmpty(nodeUsers)) {
	 		List<Map> nodeUserList = JacksonUtil.getDTOList(nodeUsers, Map.class);
	 		if(BeanUtils.isNotEmpty(nodeUserList)) {
				Object jt = nodeUserList.get(0).get("jumpType");
				Object nid = nodeUserList.get(0).get("nodeId");
				jumpType = jt==null ? "" : jt.toString();
				destination = nid == null ? "" : nid.toString();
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
		// The destination is honoured only for select or free jumps. For example, nodeUsers
		// [{"jumpType":"select","nodeId":"n2"}] sets the destination to n2, while a common jump
		// ignores n2.
		if((JumpType.SELECT.getKey().equals(jumpType) || JumpType.FREE.getKey().equals(jumpType)) && StringUtil.isNotEmpty(destination)){
			cmd.setDestination(destination);
		}

		// The batch command stores designated users only under bpm_node_users_, without the sec_
		// key that getCmd and getCmdFromRequest also set.
		Map<String, List<BpmIdentity>> specUserMap = BpmIdentityUtil.getBpmIdentity(nodeUsers);
		if(BeanUtils.isNotEmpty(specUserMap) && specUserMap.size()>0) {
			cmd.addTransitVars("bpm_node_users_", specUserMap);
		}
		// backHandMode is stored even when absent, so the transit variable always exists, possibly
		// as null.
		cmd.addTransitVars("backHandMode", backHandMode);

		//驳回
		if(ActionType.REJECT.getKey().equals(actionName)){
			//获取驳回的任务节点
			destination = RequestUtil.getString(request, "destination");
			if(StringUtil.isNotEmpty(destination)){
				cmd.setDestination(destination);
			}
		}
		// Only the exact string "true" enables direct handling of a sign task; the flag travels as
		// signDirect "1".
		if("true".equals(directHandlerSign)){
			//直接办理
			cmd.addTransitVars("signDirect", "1");
		}

		// The plain opinion is set first so that handOpinion can override it with a non-empty
		// opinion embedded in the form data.
		cmd.setApprovalOpinion(opinion); //意见
		// 处理业务数据和意见
		handOpinion(busData, cmd);
		return cmd;
	}

	/**
	 * 从请求参数中获取任务办理命令参数
	 * @param request
	 * @return
	 */
	private IbpsTaskFinishCmd getCmdFromRequest(APIRequest request) {
		// Builds a single-task finish command from raw request parameters, resolving jump
		// destination, designated node and trigger users, opinion, data save mode, node variables
		// and business key. The task must exist or NoTaskException is thrown.
		String taskId = RequestUtil.getString(request, "taskId");
		String actionName = RequestUtil.getString(request, "actionName");
		String actionAlias = RequestUtil.getString(request, "actionAlias");
		String opinion = RequestUtil.getString(request, "opinion");
		String busData = RequestUtil.getString(request, "data");
		String nodeUsers = RequestUtil.getString(request, "nodeUsers");
		String triggerMultiInstance = RequestUtil.getString(request, "triggerMultiInstance");
		String triggerUsers = RequestUtil.getString(request, "triggerUsers");
		// A missing version defaults to 0.
		int version = RequestUtil.getInt(request, "version", 0);
		String directHandlerSign = RequestUtil.getString(request, "directHandlerSign");
		String backHandMode =RequestUtil.getString(request, "backHandMode");

		String jumpType = JumpType.COMMON.getKey();
		String destination = "";
		if (StringUtil.isNotEmpty(nodeUsers)) {
			List<Map> nodeUserList = JacksonUtil.getDTOList(nodeUsers, Map.class);
			if (BeanUtils.isNotEmpty(nodeUserList)) {
				Object jt = nodeUserList.get(0).get("jumpType");
				Object nid = nodeUserList.get(0).get("nodeId");
				jumpType = jt == null ? "" : jt.toString();
				destination = nid == null ? "" : nid.toString();
			}
		}
		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
		// 获取当前登录用户信息。
		User curUser = ContextUtil.getCurrentUser();
		// Without a logged-in user the command cannot name its operator, so building stops with
		// BaseException.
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
			// Designated users are stored under both keys, the sec_ one being marked in the source
			// as the security-control copy.
			cmd.addTransitVars("sec_bpm_node_users_", specUserMap); // 安全控制用户
			cmd.addTransitVars("bpm_node_users_", specUserMap);
		}

		// triggerMultiInstance is added only when non-blank, so its absence means the key is not
		// set at all.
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
			destination = RequestUtil.getString(request, "destination");
			if (StringUtil.isNotEmpty(destination)) {
				cmd.setDestination(destination); // 设置流程跳转的目的地
			}
		}

		// 设置选立即办理的会签任务
		if ("true".equals(directHandlerSign)) {
			cmd.addTransitVars("signDirect", "1");
		}

		cmd.setApprovalOpinion(opinion);
		handOpinion(busData, cmd);

		// 根据任务Id获取任务记录。
		BpmTaskPo po = bpmTaskRepository.getTaskId(taskId);
		if (BeanUtils.isEmpty(po)) {
			throw new NoTaskException("流程任务【" + taskId + "】不存在");
		}

		// 获取流程实例。
		IBpmProcInst bpmInst = bpmInstService.getProcInstByBpmnInst(po.getBpmnInstId());

		// 设置数据模式。
		if (StringUtil.isNotEmpty(busData)) {
			IBpmProcDefine<BpmProcExtendDefine> bpmProcessDef = bpmDefineReader.getBpmProcDefine(po.getProcDefId());
			BpmProcExtendDefine bpmProcExtendDefine = bpmProcessDef.getBpmProcExtendDefine();
			String dataSaveMode = "table";
			IExtForm globalForm = bpmProcExtendDefine.getGlobalForm();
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
				dataSaveMode = boDef.isSaveTable() ? "table" : "instance";
				bpmFormService.setFormOptions(cmd, po.getProcDefId(), po.getNodeId(), bpmInst);
			} else if (FormCategory.URL_LOAD.equals(formCategory)) { // url加载表单
				dataSaveMode = "pair";
			} else if (FormCategory.FRAME.equals(formCategory)) { // 嵌入页面
				dataSaveMode = "pk";
			}
			cmd.setDataMode(dataSaveMode);
			// Keeps the busData that handOpinion set, which has the embedded opinion removed, and
			// falls back to the raw posted data only when handOpinion set none.
			cmd.setBusData(StringUtil.isNotEmpty(cmd.getBusData()) ? cmd.getBusData() : busData);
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
		// Collects values for the variables declared on the node, reading each from the request by
		// the variable's key and converting it to the declared data type. For example, a declared
		// number variable amount with request value "12" is stored under amount as the converted
		// value; empty or absent values are skipped, and a node without declared variables yields
		// an empty map.
		Map<String,Object> params = new HashMap<String,Object>();
		List<IBpmVariableDefine> list = bpmDefineService.getVariableDefs(procDefId, nodeId);
		if(BeanUtils.isEmpty(list)){
			return params ;
		}
		for(IBpmVariableDefine varDef:list){
			String reqValue = RequestUtil.getString(request, varDef.getKey());
			if(StringUtil.isNotEmpty(reqValue)){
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
		// Extracts an embedded opinion from the form data. The first key of __form_opinion, in the
		// JSON object's iteration order, whose value is non-empty becomes the opinion identity and
		// replaces the approval opinion. The __form_opinion object is then removed and the rest is
		// stored as busData. For example, {"a":1,"__form_opinion":{"op1":"","op2":"ok"}} gives
		// identity op2, opinion "ok" and busData {"a":1}.
		if (StringUtil.isEmpty(data)) {
			return;
		}
		String opinion = "";
		JSONObject dataJson = JSONObject.fromObject(data);
		// Without the __form_opinion key nothing is changed, so busData stays unset and callers
		// fall back to the raw data.
		if (!dataJson.containsKey("__form_opinion")) {
			return;
		}
		JSONObject opinionJson = dataJson.getJSONObject("__form_opinion");
		Iterator<String> keys = opinionJson.keys();
		String opinionName = "";
		while (keys.hasNext()) {
			opinionName = keys.next();
			if (StringUtil.isNotEmpty(opinionJson.getString(opinionName))) {
				cmd.setOpinionIdentity(opinionName);
				opinion = opinionJson.getString(opinionName);
				cmd.setApprovalOpinion(opinion);
				break;
			}
		}
		// The key is removed even when every opinion value was empty; busData is still replaced by
		// the stripped JSON.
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
		// Prepares the batch agree dialog: echoes the task ids and action and adds the user's
		// default phrase for this action. No permission or task existence check happens here.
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
		// Prepares the single-task agree, oppose or abandon dialog. The request parameter is named
		// taskIds but is looked up as one task id. A missing task returns an error state with a
		// cause; a failed permission check throws and ends in the generic error code.
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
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

			// Direct-handling rights are computed only for sign tasks, and not for the abandon
			// action.
			if (!NodeStatus.ABANDON.getKey().equals(actionName) && taskNodeDef.getType().equals(NodeType.SIGNTASK)) {
				IBpmProcInst bpmProcessInstance = bpmInstService.getProcInst(task.getProcInstId());
				putDirectHandlerSign(task, bpmProcessInstance, toAgreeMap, taskNodeDef);
			}

			NodeAttributes nodeAttributes = taskNodeDef.getLocalProperties();
			// A node without local properties behaves as a common jump with path and opinion
			// shown.
			String jumpType = nodeAttributes != null ? nodeAttributes.getJumpType()	: JumpType.COMMON.getKey();
			boolean hidePath =  nodeAttributes != null ? nodeAttributes.isHidePath() : false;
			boolean hideOpinion = nodeAttributes != null ? nodeAttributes.isHideOpinion() : false;

			// 默认常用语
			BpmCommonStatmentPo defaultCommonStatment = bpmCommonStatmentService.getDefault(TaskActionType.AGREE.getKey(),ContextUtil.getCurrentUserId());
			toAgreeMap.put("defaultCommonStatment", defaultCommonStatment);
			toAgreeMap.put("jumpType", jumpType);
			toAgreeMap.put("hidePath", hidePath);
			toAgreeMap.put("hideOpinion", hideOpinion);
			// Fills outgoing nodes, free-jump nodes and their candidate users according to the
			// jump type; see handlePath.
			handlePath(task, defId, toAgreeMap, taskNodeDef, jumpType);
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
		// Fills the dialog map with path choices. Jump types are tested with contains, so a value
		// holding both the select and free keys fills both outgoingNodes and allNodeDef.
		// pathOutgoingNodes is always filled, with gateways flattened and end nodes removed, and
		// each list gets its candidate users under a matching key.
		List<IBpmNodeDefine> outcomeNodes = taskNodeDef.getOutgoingNodeList();
		List<IBpmNodeDefine> handlerSelectOutcomeNodes = handlerSelectOutgoingNodes(outcomeNodes);
		// For select jumps the flattened list is put into the map as is, end nodes included.
		if (jumpType.contains(JumpType.SELECT.getKey())) {// 选择处理路径。
			toAgreeMap.put("outgoingNodes", handlerSelectOutcomeNodes);
			calcUsers(task,toAgreeMap,handlerSelectOutcomeNodes,"outgoingNodesUsersMap");
		}

		if (jumpType.contains(JumpType.FREE.getKey())) {// 自由跳转
			// Free jumps may target any node of the definition except start nodes.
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
	 * For each node, resolves the identities that would handle it in this instance and extracts
	 * them to user maps keyed by node id. The result is stored twice: as a JSON string under key
	 * and as the map itself under key plus "Object". An empty node list adds neither entry, and a
	 * repeated node id keeps the last resolution.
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
	 * Adds directHandlerSign true when the sign privileges of the current user include ALL or
	 * DIRECT; otherwise the key is left out. The node is cast to SignNodeDefine, so callers only
	 * pass sign-task nodes.
	 */
	private void putDirectHandlerSign(BpmTaskPo task, IBpmProcInst bpmProcessInstance, Map<String, Object> toAgreeMap,
			IBpmNodeDefine taskNodeDef) {
		DataObjectModel dataObject = bpmBoService.getDataObjectModelByInst(bpmProcessInstance);
		Map<String, Object> variables =  natTaskService.getVariables(task.getTaskId());


		User curUser = ContextUtil.getCurrentUser();
		List<PartyEntity> groups = new ArrayList<>();

		APIResult<List<PartyEntityPo>> entitysResult = partyEntityService.findByAccount(curUser.getAccount());
		// The privileges are evaluated against the user's group ids, the task's engine variables
		// and the instance's BO data.
		if(entitysResult.isSuccess()){
			if(BeanUtils.isNotEmpty( entitysResult.getData() )){
				groups.addAll(entitysResult.getData());
			}
			List<String> gids = PartyUtil.partyToGroupId(groups);
			List<PrivilegeMode> privilege = signService.getPrivilege(curUser.getUserId(), gids,
					(SignNodeDefine) taskNodeDef, variables, dataObject);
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
		// Replaces every exclusive, inclusive or parallel gateway with the nodes behind it,
		// recursively, and keeps other node types as they are. For example, A leading to an
		// exclusive gateway with branches B and a parallel gateway to C and D gives [B, C, D].
		// Nodes reached through several gateways appear once per path; an empty or null input
		// gives an immutable empty list.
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

	
	

	
	
	
	
	
	
	
	/**
	 * 判断当前用户是否有权操作
	 * @param taskId
	 * @param action
	 * @throws Exception 
	 */
	private void validatePression(String taskId,String action) throws Exception {
		// Checks that the current user may perform action on the task and throws a plain Exception
		// when not. Blank arguments or a task that no longer exists return silently, leaving
		// callers to handle the missing task themselves.
		if(StringUtil.isEmpty(taskId) || StringUtil.isEmpty(action)) return;
		BpmTaskPo task  = bpmTaskRepository.get(taskId);
		if(task==null) return;//任务已走完了
		boolean mark = false;
		User defaultUser = ContextUtil.getCurrentUser();
		// Super users skip the assignment checks and go straight to the button check below.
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
            grouplist=rstGroup.getData();
			if(BeanUtils.isNotEmpty(grouplist)){
				for(PartyGroupPo partyGroupPo:grouplist){
					pgIdTemp=partyGroupPo.getId();
					BpmTaskAssignRepository bpmTaskAssignRepository=AppUtil.getBean(BpmTaskAssignRepository.class);
					// The assignments are read again for each group; pgId keeps the last group id
					// that matched.
					List<BpmTaskAssignPo> bpmTaskAssignPos=bpmTaskAssignRepository.getByTask(taskId);
					for(BpmTaskAssignPo bpmTaskAssignPo:bpmTaskAssignPos){
												if(pgIdTemp.equals(bpmTaskAssignPo.getExecutor())){
							pgId=pgIdTemp;
						}
					}
				}
			}
			// 有用户组权限，且被指定为处理人
			if(StringUtil.isNotEmpty(pgId)){
				mark=true;
			}else{
				// Second test, reached only without a group match: each assignee of type party is
				// expanded to its users and checked for membership, and any other assignee is
				// matched on its id against the user id.
				APIResult<List<DefaultPartyUserPo>> rst=null;
				String type="";
				for(Map<String, String> user:users){
					if("party".equals(user.get("type"))){
						type=user.get("partyType");
						rst=partyUserService.findByParty(user.get("id"), type);
						if(rst.isSuccess()){
							userList=rst.getData();
							if(containsUser(userList,defaultUser)){
								mark=true;
								break;
							}
						}else{
							// A failed party lookup aborts the whole check with BaseException
							// rather than skipping that assignee.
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
			
			// Third test: a user named on a running task change record is also allowed, whatever
			// the earlier tests found.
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
		
		// Assignment alone is not enough: the action must also match the alias of a button the
		// node offers this user, for example action "endProcess" needs a button with that alias.
		if(mark) {
			String defId = task.getProcDefId();
			String nodeId = task.getNodeId();
			IBpmNodeDefine taskNodeDef = bpmDefineReader.getNode(defId, nodeId);
			List<PartyEntity> groups = new ArrayList<PartyEntity>();
			APIResult<List<PartyEntityPo>> rst = partyEntityService.findByAccount(defaultUser.getAccount());
			if(!rst.isSuccess()){
				throw new BaseException(rst.getCause());
			}
			if(BeanUtils.isNotEmpty(rst.getData())){
				groups.addAll(rst.getData());
			}
			List<String> gids = PartyUtil.partyToGroupId(groups);	
			List<Button> buttons = BpmButtonUtil.getButtons(taskNodeDef, task, defaultUser.getUserId(), gids);
			for(Button button:buttons) {
				if(action.equals(button.getAlias())) {
					return;
				}
			}
		}
		
		// Reached when no test grants access or no button alias matches.
		throw new Exception("您没有执行该操作的权限."); 
	}
	
	/**
	 * 判断用户是否存在
	 * @param userList
	 * @param defaultUser
	 * @return
	 */
	private boolean containsUser(List<DefaultPartyUserPo> userList,User defaultUser){
		// Matches by user id only; an empty or null list never contains the user.
		if(BeanUtils.isEmpty(userList)){
			return false;
		}
		for(User u:userList){
			if(u.getUserId().equals(defaultUser.getUserId())){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Prepares the reject dialog with the earlier user-task nodes the task may be rejected to.
	 * Permission is checked before the task is loaded, and a task already completed returns an
	 * error state. A node whose reject type is forbidden throws PermissionException, which this
	 * method's catch reports with the generic task code.
	 */
	@ApiOperation(value = "驳回", notes = "驳回")
	@Override
	public APIResult<Map<String, Object>> toReject( @ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			BpmPermissionUtil.validatePression(taskId, ActionType.REJECT.getKey(),ContextUtil.getCurrentUserId());
			BpmTaskPo  task = bpmTaskRepository.get(taskId);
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
			// History nodes are taken from the execution path before the current execution.
			List<IBpmNodeDefine> hisBpmNodeDefs = BpmExecUtil.getHistoryListBpmNodeDefine(currExec, procDefId, nodeId,"pre");
			//去重
			hisBpmNodeDefs = new ArrayList<IBpmNodeDefine>(new HashSet<IBpmNodeDefine>(hisBpmNodeDefs));
			//去除当前节点
			for(Iterator<IBpmNodeDefine> iterator = hisBpmNodeDefs.iterator(); iterator.hasNext();) {
				IBpmNodeDefine iBpmNodeDefine = iterator.next();
				// The current node is removed by a case-insensitive id comparison.
				if(iBpmNodeDefine.getNodeId().equalsIgnoreCase(nodeId)){
					iterator.remove();
				}
			}
			//得到当前节点
			IBpmNodeDefine currNode = bpmDefineReader.getNode(procDefId, nodeId);
			
			//判断是否允许驳回
			String rejectType = currNode.getLocalProperties().getRejectType();
			
			if("forbidden".equalsIgnoreCase(rejectType)){
				throw new PermissionException("本节点禁止驳回！");
			}
			
			//如果是指定
			String rejectSection = currNode.getLocalProperties().getRejectSection();
			// With reject type "section", only the node ids listed in rejectSection remain. For
			// example, "n1,n3" keeps n1 and n3 of [n1, n2, n3]. Ids are not trimmed, so "n1, n3"
			// would not keep n3.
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
				// Only user tasks are offered as reject targets, each node id once.
				if(node.getType().equals(NodeType.USERTASK) 
						&& !nodeids.contains(node.getNodeId()) 
							){
					bpmExecUserNode.add(node);
					nodeids.add(node.getNodeId());
					boolean isHavePre=BpmExecUtil.hasAndOrGateway(procInstId, node.getNodeId(), "pre");
					boolean isHaveAfter=BpmExecUtil.hasAndOrGateway(procInstId, node.getNodeId(), "after");
					// The diagram list drops nodes that have an and/or gateway both before and
					// after them; nodes with a gateway on only one side stay.
					if(!(isHavePre && isHaveAfter)){
						bpmExecGoMapUserNode.add(node);
					}
				}
			}
			
			// The default phrase is looked up with the task reject action key.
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
	
	/**
	 * Prepares the reject-to-starter dialog: checks the reject-to-start permission, then shares
	 * the task and reject-type checks of the private toReject helper.
	 */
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
	
	/**
	 * Prepares the reject-to-previous dialog through the same helper after checking the
	 * reject-to-previous permission.
	 */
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
	 * Shared body for the starter and previous dialogs: reports a completed task through the
	 * result, throws PermissionException for a node whose reject type is forbidden, and otherwise
	 * returns only the task id and the default reject phrase, without any target nodes.
	 */
	private void toReject(String taskId, APIResult<Map<String, Object>> result) {
		BpmTaskPo  task = bpmTaskRepository.get(taskId);
		//任务如果为空表示已经处理过
		if(BeanUtils.isEmpty(task)) {
			result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
			result.setMessage(StateEnum.ERROR_BPMN_TASK.getText());
			result.setCause("该任务已经完成！");
			return;
		}
		//得到当前节点
		IBpmNodeDefine currNode = bpmDefineReader.getNode(task.getProcDefId(), task.getNodeId());
		//判断是否允许驳回
		String rejectType = currNode.getLocalProperties().getRejectType();
		
		// Thrown to the caller, whose catch maps it to the generic task code.
		if("forbidden".equalsIgnoreCase(rejectType)){
			throw new PermissionException("本节点禁止驳回！");
		}
		
		BpmCommonStatmentPo defaultCommonStatment = bpmCommonStatmentService.getDefault(ActionType.REJECT.getKey(),ContextUtil.getCurrentUserId());//自定义意见
		
		Map<String, Object> toRejectMap = Maps.newHashMap();
		toRejectMap.put("taskId", taskId);
		toRejectMap.put("defaultCommonStatment", defaultCommonStatment);
		result.setData(toRejectMap);
	}
	
	/**
	 * Prepares the reject-to-start dialog using this class's own validatePression rather than
	 * BpmPermissionUtil, then applies the same forbidden check and looks up the default phrase for
	 * the reject-to-start key.
	 */
	@ApiOperation(value = "驳回", notes = "驳回")
	@Override
	public APIResult<Map<String, Object>> toRejectToStart( @ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			// validatePression returns silently for a missing task, so the lookup below is what
			// reports a completed task.
			validatePression(taskId,ActionType.REJECT_TO_START.getKey());
			BpmTaskPo  task = bpmTaskRepository.get(taskId);
			//任务如果为空表示已经处理过
			if(BeanUtils.isEmpty(task)) {
				result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
				result.setMessage(StateEnum.ERROR_BPMN_TASK.getText());
				result.setCause("该任务已经完成！");
				return result;
			}
			//得到当前节点
			IBpmNodeDefine currNode = bpmDefineReader.getNode(task.getProcDefId(), task.getNodeId());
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
	
	/**
	 * Prepares the add-sign page. A failed permission check sets the error state, but the taskId
	 * variable is still added and the result returned.
	 */
	@ApiOperation(value="跳转添加会签任务", notes = "跳转添加会签任务")
	@Override
	public APIResult<Map<String, Object>> toAddSignTask(@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			BpmPermissionUtil.validatePression(taskId, "addSign",ContextUtil.getCurrentUserId());
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		result.addVariable("taskId", taskId);
		return result;
	}
	
	/**
	 * Adds sign users to a sign task. Both userId and messageType are comma-separated lists; a
	 * null value fails at split inside the try and yields the generic error. A non-success
	 * ResultMessage is reported with its message appended to the cause.
	 */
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
			ResultMessage addSignTask =  signService.addSignTask(curUser.getUserId(), ContextUtil.isSuper(), taskId, userId.split(","), messageType.split(","), addReason);
			if(addSignTask.getResult()==ResultMessage.SUCCESS){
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
	
	/**
	 * Prepares the end-process page for one or more comma-separated task ids; every id must pass
	 * the endProcess permission check, and the first failure aborts the whole preparation.
	 */
	@ApiOperation(value = "跳转到终止流程界面", notes = "跳转到终止流程界面")
	@Override
	public APIResult<Map<String, Object>> toEndProcess( @ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			String[] ids = StringUtil.split(taskId, ",");
			for(String id : ids) {
				validatePression(id,"endProcess");
			}
			// The default phrase is keyed by the manual-end instance status.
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

	/**
	 * Ends the processes of the given tasks as the current user, with optional message types and
	 * reason, mapping each known task exception to its own code. No unique-handling check is done
	 * here.
	 */
	@ApiOperation(value = "终止流程", notes = "终止流程", extensions = {
			@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Override
	public APIResult<Void> doEndProcess(
			@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId,
			@ApiParam(name = "messageType", value = "messageType", required = false) @RequestParam(name = "messageType", required = false) String messageType,
			@ApiParam(name = "endReason", value = "endReason", required = false) @RequestParam(name = "endReason", required = false) String endReason) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			bpmTaskManagerService.endProcessByTaskIds(taskId, messageType, endReason, ContextUtil.getCurrentUser().getUserId());
			result.setMessage("终止流程成功");
		} catch (LockedTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
		} catch (SuspendException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
		} catch (PermissionException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
		} catch (NoTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
		} catch (HandlingTaskException e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	/**
	 * Returns the data for drawing the process diagram of a task: the instance, its layout for the
	 * current user and the status colour legend.
	 */
	@ApiOperation(value = "流程图", notes = "流程图")
	@Override
	public APIResult<Map<String, Object>> flowImage(
			@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String id) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			BpmTaskPo bpmTask = null;
			BpmDefLayout bpmDefLayout = null;
			IBpmProcInst bpmProcInst = null;
			if (StringUtil.isNotEmpty(id)) {
				bpmTask = bpmTaskRepository.get(id);
				bpmProcInst = bpmInstService.getProcInst(bpmTask.getProcInstId());
				bpmDefLayout = diagramService.getLayoutByDefId(bpmTask, ContextUtil.getCurrentUserId());
			}

			List<BpmProcessStatusColor> list = FlowStatusColorUtil.getProcessStatusColorList();

			Map<String, Object> flowImageMap = Maps.newHashMap();
			flowImageMap.put("bpmProcInst", bpmProcInst);
			flowImageMap.put("instId", bpmProcInst.getId());
			flowImageMap.put("bpmDefLayout", bpmDefLayout);
			flowImageMap.put("statusColorList", list);
			result.setData(flowImageMap);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	/**
	 * Returns the approval opinions of one node. The instance is resolved by priority: a task id
	 * overrides any given instance id, and the business key is used only when both task id and
	 * instance id are empty, looked up without a definition key.
	 */
	@ApiOperation(value = "获取流程实例中指定节点的审批意见", notes = "获取流程实例中指定节点的审批意见")
	@Override
	public APIResult<Map<String, Object>> nodeApproval(
			@ApiParam(name = "taskId", value = "taskId", required = false) @RequestParam(name = "taskId", required = false) String taskId,
			@ApiParam(name = "instId", value = "instId", required = false) @RequestParam(name = "instId", required = false) String instId,
			@ApiParam(name = "bizKey", value = "bizKey", required = false) @RequestParam(name = "bizKey", required = false) String bizKey,
			@ApiParam(name = "nodeId", value = "nodeId", required = true) @RequestParam(name = "nodeId", required = true) String nodeId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			if (BeanUtils.isNotEmpty(taskId)) {
				BpmTaskPo bpmTask = bpmTaskRepository.get(taskId);
				instId = bpmTask.getProcInstId();
			}

			if (BeanUtils.isEmpty(taskId) && BeanUtils.isEmpty(instId) && BeanUtils.isNotEmpty(bizKey)) {
				IBpmProcInst po = bpmProcInstRepository.getByDefKeyBizKey(null, bizKey);
				if (BeanUtils.isNotEmpty(po)) {
					instId = po.getId();
				}

			}

			Map<String, Object> data = bpmApprovalService.setApprovalerName(bpmApprovalService.getNodeApprovalMap(instId, nodeId));
			data.put("instId", instId);
			data.put("nodeId", nodeId);
			// The number of users shown per node comes from the property bpm.node.user.show.count,
			// default 5; a non-numeric value throws and ends in the generic error code.
			int bpmNodeUserShowCount = Integer.valueOf(AppUtil.getProperty("bpm.node.user.show.count", "5"));
			data.put("bpmNodeUserShowCount", bpmNodeUserShowCount);
			result.setData(data);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	/**
	 * Returns the executors of one node. With an approvalId, data holds the qualified executors of
	 * the matching approval record; if several match the last one wins, and if none matches data
	 * is null while hasApproval is still true. Without approvalId, the raw approval list is
	 * returned.
	 */
	@ApiOperation(value = "获取流程实例中指定节点的审批人", notes = "获取流程实例中指定节点的审批人")
	@Override
	public APIResult<Map<String, Object>> nodeExecutor(
			@ApiParam(name = "instId", value = "instId", required = true) @RequestParam(name = "instId", required = true) String instId,
			@ApiParam(name = "nodeId", value = "nodeId", required = true) @RequestParam(name = "nodeId", required = true) String nodeId,
			@ApiParam(name = "approvalId", value = "approvalId", required = false) @RequestParam(name = "approvalId", defaultValue = "", required = false) String approvalId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			Map<String, Object> nodeExecutorMap = Maps.newHashMap();

			Map<String, Object> data = bpmApprovalService.getNodeApprovalMap(instId, nodeId);
			if (StringUtil.isNotEmpty(approvalId)) {
				List<IBpmTaskApproval> approvalList = (List<IBpmTaskApproval>) data.get("data");
				List<QualifiedExecutor> qeList = null;
				for (IBpmTaskApproval approval : approvalList) {
					if (approval.getId().equals(approvalId)) {
						qeList = approval.getQualifiedExecutor();
					}
				}

				nodeExecutorMap.put("data", qeList);
				nodeExecutorMap.put("hasApproval", true);
			} else {
				nodeExecutorMap.put("hasApproval", false);
				nodeExecutorMap.put("data", data.get("data"));
			}
			result.setData(nodeExecutorMap);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
	
	/**
	 * Assigns executors to tasks; both task ids and user ids arrive as arrays and are passed to
	 * the domain object unchanged.
	 */
	@ApiOperation(value = "流程任务-指定执行人", notes = "流程任务-指定执行人", extensions = {
			@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Override
	public APIResult<Void> assignee(
			@ApiParam(name = "taskId", value = "taskId,多个逗号分隔", required = true) @RequestParam(name = "taskId", required = true) String[] taskIdArr,
			@ApiParam(name = "userId", value = "userId,多个逗号分隔", required = true) @RequestParam(name = "userId", required = true) String[] userIdArr) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			BpmTask bpmTaskDomain = bpmTaskRepository.newInstance();
			bpmTaskDomain.assignee(taskIdArr, userIdArr);
			result.setMessage("指定执行人成功");
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	/**
	 * Locks a task for the current user. Any existing lock holder, including the caller, makes the
	 * lock fail with a cause naming that user, or a placeholder name when the user is not found.
	 */
	@ApiOperation(value = "流程任务-锁定", notes = "流程任务-锁定", extensions = {
			@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Override
	public APIResult<Void> lock(
			@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			String userId = ContextUtil.getCurrentUserId();
			String lockUser = bpmTaskRepository.isLock(taskId);
			if (StringUtil.isNotEmpty(lockUser)) {
				User user = null;
				APIResult<PartyUserPo> userResult = partyUserService.get(lockUser);
				if(userResult.isSuccess()){
					user = userResult.getData();
					String userName = BeanUtils.isEmpty(user) ? "未知" : user.getFullname();
					result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
					result.setMessage(StateEnum.ERROR_BPMN_TASK.getText());
					result.setCause("锁定任务失败，任务已被【" + userName + "】锁定！");
					return result;
				}else{
					throw new BaseException(userResult.getCause());
				}
			}
			// The caller's id is set as lock user on the record before the domain object performs
			// the lock.
			BpmTaskPo po = bpmTaskRepository.get(taskId);
			po.setLockUser(userId);
			BpmTask bpmTaskDomain = bpmTaskRepository.newInstance(po);
			bpmTaskDomain.lock();
			result.setMessage("锁定任务成功");
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	/**
	 * Unlocks a task. Super users skip the check; other users are refused when isLockByUserId
	 * returns a lock user for the task, and the cause names that user.
	 */
	@ApiOperation(value = "流程任务-解锁", notes = "流程任务-解锁", extensions = {
			@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Override
	public APIResult<Void> unlock(
			@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			String userId =  ContextUtil.getCurrentUserId();
			if (!ContextUtil.isSuper()) {
				String lockUser = bpmTaskRepository.isLockByUserId(taskId, userId);
				if (StringUtil.isNotEmpty(lockUser)) {
					User user = null;
					APIResult<PartyUserPo> userResult = partyUserService.get(lockUser);
					if(userResult.isSuccess()){
						user = userResult.getData();
						String userName = BeanUtils.isEmpty(user) ? "未知" : user.getFullname();
						result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
						result.setMessage(StateEnum.ERROR_BPMN_TASK.getText());
						result.setCause("解锁任务失败，任务已被【" + userName + "】锁定！");
						return result;
					}else{
						throw new BaseException(userResult.getCause());
					}
				}
			}
			// The record handed to unlock carries the caller's id as lockUser.
			BpmTaskPo po = bpmTaskRepository.get(taskId);
			po.setLockUser(userId);
			BpmTask bpmTaskDomain = bpmTaskRepository.newInstance(po);
			bpmTaskDomain.unlock();
			result.setMessage("解锁任务成功");
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	/**
	 * Suspends the whole process instance that owns the task, addressed by its engine instance id;
	 * a missing task returns an error state.
	 */
	@ApiOperation(value = "流程任务-挂起", notes = "流程任务-挂起", extensions = {
			@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Override
	public APIResult<Void> suspendProcess(
			@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			BpmTaskPo task = bpmTaskRepository.get(taskId);
			if (BeanUtils.isEmpty(task)) {
				result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
				result.setMessage(StateEnum.ERROR_BPMN_TASK.getText());
				result.setCause("流程实例挂起失败，任务为空！");
				return result;
			}
			bpmInstService.suspendProcInst(task.getBpmnInstId());
			result.setMessage("流程实例挂起成功");
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	/**
	 * Resumes the process instance that owns the task, the counterpart of suspendProcess, with the
	 * same missing-task handling.
	 */
	@ApiOperation(value = "流程任务-恢复", notes = "流程任务-恢复", extensions = {
			@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Override
	public APIResult<Void> recoverProcess(
			@ApiParam(name = "taskId", value = "任务taskId", required = true) @RequestParam(name = "taskId", required = true) String taskId) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			BpmTaskPo task = bpmTaskRepository.get(taskId);
			if (BeanUtils.isEmpty(task)) {
				result.setState(StateEnum.ERROR_BPMN_TASK.getCode());
				result.setMessage(StateEnum.ERROR_BPMN_TASK.getText());
				result.setCause("流程实例恢复失败，任务为空！");
				return result;
			}
			bpmInstService.recoverProcInst(task.getBpmnInstId());
			result.setMessage("流程实例恢复成功");
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	/**
	 * Suspends the instances of several tasks; the comma-separated ids are passed through
	 * unparsed.
	 */
	@ApiOperation(value = "流程任务-批量挂起", notes = "流程任务-批量挂起", extensions = {
			@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Override
	public APIResult<Void> batchSuspendProcess(
			@ApiParam(name = "taskIds", value = "任务taskIds", required = true) @RequestParam(name = "taskIds", required = true) String taskIds) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			bpmInstService.batchSuspendProcInst(taskIds);
			result.setMessage("流程实例挂起成功");
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	/**
	 * Resumes the instances of several tasks, passing the id string through unparsed.
	 */
	@ApiOperation(value = "流程任务-批量恢复", notes = "流程任务-批量恢复", extensions = {
			@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Override
	public APIResult<Void> batchRecoverProcess(
			@ApiParam(name = "taskIds", value = "任务taskIds", required = true) @RequestParam(name = "taskIds", required = true) String taskIds) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			bpmInstService.batchRecoverProcInst(taskIds);
			result.setMessage("流程实例恢复成功");
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

    /**
     * Delegation stays hidden unless the definition allows transfer and the task has no running
     * change record; getButton applies the same rule when filtering buttons.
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

    /**
     * Returns the data for the agree, oppose or abandon step as result variables, not as data. It
     * checks the task and permission, adds sign-task direct rights, jump type flags and display
     * flags, and for those three actions also prepares the context command and path choices. A
     * missing task is reported with ERROR_BPMN_NO_TASK.
     */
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
            if (!NodeStatus.ABANDON.getKey().equals(actionName) && taskNodeDef.getType().equals(NodeType.SIGNTASK)) {
                IBpmProcInst bpmProcessInstance = bpmInstService.getProcInst(task.getProcInstId());
                this.putDirectHandlerSign(task, bpmProcessInstance, resultMap, taskNodeDef);
            }
            //流程跳转方式 common=常规; select=可选择跳转路径；free=随意跳转
            NodeAttributes nodeAttributes = taskNodeDef.getLocalProperties();
            String jumpType = nodeAttributes != null ? nodeAttributes.getJumpType() : JumpType.COMMON.getKey();
            // 是否隐藏候选路径。
            boolean hidePath = nodeAttributes != null ? nodeAttributes.isHidePath() : false;
            // 在办理时是否隐藏意见框的设置。
            boolean hideOpinion = nodeAttributes != null ? nodeAttributes.isHideOpinion() : false;
            // Each jump type flag starts at "N" and becomes "Y" when the jump type string contains
            // its key, so one value can set several flags.
            resultMap.put("jumpTypeCommon", "N");
            resultMap.put("jumpTypeSelect", "N");
            resultMap.put("jumpTypeFree", "N");
            if(jumpType.indexOf(JumpType.COMMON.getKey()) >= 0){
                resultMap.put("jumpTypeCommon", "Y");
            }
            if(jumpType.indexOf(JumpType.SELECT.getKey()) >= 0){
                resultMap.put("jumpTypeSelect", "Y");
            }
            if(jumpType.indexOf(JumpType.FREE.getKey()) >= 0){
                resultMap.put("jumpTypeFree", "Y");
            }
            resultMap.put("jumpType",jumpType);
            resultMap.put("hidePath",hidePath);
            resultMap.put("hideOpinion",hideOpinion);
            // Only agree, oppose and abandon get the context command and path data, with success
            // 1; any other action returns success 0 and no paths.
            if (NodeStatus.AGREE.getKey().equals(actionName) || NodeStatus.OPPOSE.getKey().equals(actionName) || NodeStatus.ABANDON.getKey().equals(actionName)) {
                setCmd(task, defId, busData);
                this.handlePath(task, defId, resultMap, taskNodeDef, jumpType);
                resultMap.put("success", 1);
            } else {
                resultMap.put("success", 0);
            }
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
     * Builds a finish command for the task's top-level instance and stores it through
     * BpmnContextUtil.setActionCmd. The command carries the posted data and a bo_inst_ map holding
     * the merged data object keyed by its BO definition code. agreeData calls it before
     * handlePath, so the context command is already set while candidate users are resolved.
     */
    private void setCmd(BpmTaskPo task, String defId, String busData){
        IBpmProcInst bpmProcInst = bpmProcInstRepository.get(task.getProcInstId());
        IBpmProcInst topInstance = bpmProcInstRepository.getTopBpmProcInst(bpmProcInst);
        IBpmProcDefine<IBpmProcExtendDefine> bpmProcessDef=bpmDefineReader.getBpmProcDefine(defId);
        BpmProcExtendDefine bpmProcessDefExt=(BpmProcExtendDefine)bpmProcessDef.getBpmProcExtendDefine();
        ProcBoDefine boDef=bpmProcessDefExt.getBoDefine();
        String key = boDef.getKey();
        String saveType = boDef.isSaveTable()?"table":"instance";
        Map<String,DataObjectModel> map = new HashMap<>();
        DataObjectModel dataObject = bpmBoService.getDataObjectModelByInst(topInstance);
        // In instance mode a new data object is built from the posted data, and its definition and
        // data are copied onto the existing object, whose id becomes the business key of the first
        // business link, or "" when there is none.
        if(saveType.equals("instance")) {
        	List<BpmBusRelPo> busLinks = bpmBusRelRepository.getByInst(task.getProcInstId());
        	String busKey = "";
        	if(BeanUtils.isNotEmpty(busLinks))
        		busKey = busLinks.get(0).getBusinesskey();
            DataObjectModel nDataObject = null;
            APIResult<DataObjectModel> dataObjectResult = boInstanceService.createDataObject(new DataObjectVo(key,boDef.getVersion(),busData));
            if (!dataObjectResult.isSuccess()) {
                throw new BaseException(dataObjectResult.getCause());
            }
            nDataObject = dataObjectResult.getData();

            dataObject.setId(busKey);
            dataObject.setBoDef(nDataObject.getBoDef());
            dataObject.setData(nDataObject.getData());
        }else{
            // In table mode the posted data is set as new data and merged into the existing object
            // by the BO service.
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
	 * Synchronous batch agree. The command is built with taskIds and no taskId, so getCmd skips
	 * form validation, the task lookup, variables and business key. Each id then passes the
	 * unique-handling check before finishTasks, and every stage is timed and printed in finally.
	 */
	@ApiOperation(value = "流程动作-批量同意", notes = "流程动作-批量同意",extensions = {@Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y"))})
	@Override
	public APIResult<Void> agreeBatch(@ApiParam(name = "agreeBatchVo", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) BpmActionAgreeBatchVo agreeBatchVo) {
		APIResult<Void> apiResult=new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator=null;
		String localId = UniqueIdUtil.getId();
        String step = "stop watch agreeBatch";
        StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "getCmd");
		try{
			IbpsTaskFinishCmd cmd = this.getCmd(null, agreeBatchVo.getTaskIds(), agreeBatchVo.getActionName(), null, agreeBatchVo.getOpinion(), agreeBatchVo.getData(), agreeBatchVo.getNodeUsers(), null, null, agreeBatchVo.getVersion(), agreeBatchVo.getDirectHandlerSign(), null, agreeBatchVo.getDestination(),agreeBatchVo.getVariableMap());
			logger.info("complete:"+cmd.getTaskIds());
			StopWatchUtil.stopAndStartNewLocal(localId, step, "validationForBatch");
            validator=this.validationForBatch(cmd);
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
	 * Asynchronous batch agree: same command as agreeBatch, no unique-handling check, success only
	 * means submission to finishTasksAsync.
	 */
	@ApiOperation(value = "流程动作-异步批量同意", notes = "流程动作-异步批量同意",hidden=true,extensions = {@Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y"))})
	@Override
	public APIResult<Void> agreeBatchAsync(@ApiParam(name = "agreeBatchVo", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) BpmActionAgreeBatchVo agreeBatchVo) {
		APIResult<Void> apiResult=new APIResult<Void>();
		try{
			IbpsTaskFinishCmd cmd = this.getCmd(null, agreeBatchVo.getTaskIds(), agreeBatchVo.getActionName(), null, agreeBatchVo.getOpinion(), agreeBatchVo.getData(), agreeBatchVo.getNodeUsers(), null, null, agreeBatchVo.getVersion(), agreeBatchVo.getDirectHandlerSign(), null, agreeBatchVo.getDestination(),agreeBatchVo.getVariableMap());
			logger.info("complete:"+cmd.getTaskIds());
			bpmTaskActionService.finishTasksAsync(cmd);
			apiResult.setMessage("任务提交成功");
		}catch (Exception e) {// 任务办理出错！{0}
        	setExceptionResult(apiResult, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
		return apiResult;
	}

	/**
	 * Synchronous agree for one task: builds the command with a full task lookup, runs the
	 * unique-handling check, then finishes the task, timing each stage.
	 */
	@ApiOperation(value = "流程动作-同意", notes = "流程动作-同意",extensions = {@Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y"))})
	public APIResult<Void> agree(@ApiParam(name = "agreeVo", value = "同意动作参数对象", required = true) @RequestBody(required = true) BpmActionAgreeVo agreeVo) {
		APIResult<Void> apiResult=new APIResult<Void>();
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
   

	/**
	 * Asynchronous agree: same command as agree, no unique-handling check, generic error code for
	 * every failure.
	 */
	@Override
	@ApiOperation(value = "流程动作-异步同意", notes = "流程动作-异步同意", hidden = true, extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	public APIResult<Void> agreeAsync(@ApiParam(name = "agreeVo", value = "同意动作参数对象", required = true) @RequestBody(required = true) BpmActionAgreeVo agreeVo) {
		APIResult<Void> apiResult = new APIResult<Void>();

		try {
			IbpsTaskFinishCmd cmd = getCmd(agreeVo.getTaskId(), null, agreeVo.getActionName(), null, agreeVo.getOpinion(), agreeVo.getData(), agreeVo.getNodeUsers(), null, null, agreeVo.getVersion(), agreeVo.getDirectHandlerSign(), null, agreeVo.getDestination(),
					agreeVo.getVariableMap());
			logger.info("complete:" + cmd.getTaskId());
			// 完成任务
			bpmTaskActionService.finishTaskAsync(cmd);
			apiResult.setMessage("任务提交成功");
		} catch (Exception e) {
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return apiResult;
	}

	/**
	 * Saves form data on a task without moving it forward: the action is fixed to the save status,
	 * with no opinion, node users or sign flag, and version 0. It runs the unique-handling check
	 * like the other synchronous actions.
	 */
	@Override
	@ApiOperation(value = "流程动作-保存", notes = "流程动作-保存", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	public APIResult<Void> save(@ApiParam(name = "saveVo", value = "保存动作参数对象", required = true) @RequestBody(required = true) BpmActionSaveVo saveVo) {
		APIResult<Void> apiResult = new APIResult<Void>();

		IHandlerValidator<UniqueHandlerValidation> validator = null;
		String localId = UniqueIdUtil.getId();
		String step = "stop watch agree";
		StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "getCmd");

		try {
			// Passing version 0 here means the client's page version is never sent with a save.
			IbpsTaskFinishCmd cmd = getCmd(saveVo.getTaskId(), null, NodeStatus.SAVE.getKey(), null, null, saveVo.getData(), null, null, null, 0, null, null, null, saveVo.getVariableMap());
			logger.info("complete:" + cmd.getTaskId());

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

			StopWatchUtil.stopAndPrintLocal(localId, step);
		}

		return apiResult;
	}

	/**
	 * Asynchronous save with the same fixed save command and no unique-handling check.
	 */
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

	/**
	 * Synchronous revoke: no form data is sent, so no data mode is set. A non-empty destination is
	 * honoured because getCmd treats revoke like reject, and backHandMode is passed on.
	 */
	@Override
	@ApiOperation(value = "流程动作-撤销", notes = "流程动作-撤销", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	public APIResult<Void> revoke(@ApiParam(name = "revokeVo", value = "撤销动作参数对象", required = true) @RequestBody(required = true) BpmActionRevokeVo revokeVo) {
		APIResult<Void> apiResult = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;

		String localId = UniqueIdUtil.getId();
		String step = "stop watch revoke";
		StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "getCmd");

		try {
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

	/**
	 * Asynchronous revoke; unlike revoke it passes null backHandMode, so the backHandMode transit
	 * variable is null.
	 */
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

	/**
	 * Synchronous oppose for one task, with the same command fields as agree and the
	 * unique-handling check before finishTask.
	 */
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

	/**
	 * Asynchronous oppose: same command as oppose, no unique-handling check.
	 */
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

	/**
	 * Synchronous batch oppose, built like agreeBatch with taskIds only, each id validated before
	 * finishTasks.
	 */
	@Override
	@ApiOperation(value = "流程动作-批量反对", notes = "流程动作-批量反对", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	public APIResult<Void> opposeBatch(@ApiParam(name = "opposeBatchVo", value = "反对动作参数对象", required = true) @RequestBody(required = true) BpmActionOpposeBatchVo opposeBatchVo) {
		APIResult<Void> apiResult = new APIResult<Void>();
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		try {
			IbpsTaskFinishCmd cmd = getCmd(null, opposeBatchVo.getTaskIds(), opposeBatchVo.getActionName(), null, opposeBatchVo.getOpinion(), opposeBatchVo.getData(), opposeBatchVo.getNodeUsers(), null, null, opposeBatchVo.getVersion(), opposeBatchVo.getDirectHandlerSign(), null,
					opposeBatchVo.getDestination(), opposeBatchVo.getVariableMap());
			logger.info("complete:" + cmd.getTaskIds());

			validator = validationForBatch(cmd);
			// Each comma-separated id is validated on its own, for example "t1,t2" gives ["t1",
			// "t2"]. An empty string still yields one empty id, and a null list throws before
			// finishTasks and ends in the generic error code.
			validation(validator, cmd.getTaskIds().split(","));

			// 完成任务
			bpmTaskActionService.finishTasks(cmd);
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



    /**
     * Asynchronous batch oppose: command goes to finishTasksAsync without the unique-handling
     * check.
     */
    @ApiOperation(value = "流程动作-异步批量反对", notes = "流程动作-异步批量反对", hidden = true, extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
    public APIResult<Void> opposeBatchAsync(@ApiParam(name = "opposeBatchVo", value = "反对动作参数对象", required = true) @RequestBody(required = true) BpmActionOpposeBatchVo opposeBatchVo) {
        APIResult<Void> apiResult = new APIResult<>();
        try {

            IbpsTaskFinishCmd cmd = getCmd(null, opposeBatchVo.getTaskIds(), opposeBatchVo.getActionName(), null, opposeBatchVo.getOpinion(), opposeBatchVo.getData(), opposeBatchVo.getNodeUsers(),
                    null, null, opposeBatchVo.getVersion(), opposeBatchVo.getDirectHandlerSign(), null, opposeBatchVo.getDestination(), opposeBatchVo.getVariableMap());
            logger.info("complete:" + cmd.getTaskIds());
            bpmTaskActionService.finishTasksAsync(cmd);
            apiResult.setMessage("任务提交成功");// 异步处理
        } catch (Exception e) {
            setExceptionResult(apiResult, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
        return apiResult;
    }


    /**
     * Synchronous abandon for one task, with the unique-handling check before finishTask.
     */
    @ApiOperation(value = "流程动作-弃权", notes = "流程动作-弃权", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
    public APIResult<Void> abandon(@ApiParam(name = "abandonVo", value = "弃权动作参数对象", required = true) @RequestBody(required = true) BpmActionAbandonVo abandonVo) {

        APIResult<Void> apiResult = new APIResult<>();
        IHandlerValidator<UniqueHandlerValidation> validator = null;

        try {
            IbpsTaskFinishCmd cmd = getCmd(abandonVo.getTaskId(), null, abandonVo.getActionName(), null, abandonVo.getOpinion(), abandonVo.getData(), abandonVo.getNodeUsers(), null,
                    null, abandonVo.getVersion(), abandonVo.getDirectHandlerSign(), null, abandonVo.getDestination(), abandonVo.getVariableMap());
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


    /**
     * Asynchronous abandon without the unique-handling check.
     */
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

    /**
     * Fires a trigger on a task with its action alias, multi-instance flag and trigger users. It
     * finishes synchronously without the unique-handling check, and every failure, including
     * task-specific exceptions, is reported with the generic code.
     */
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

    /**
     * Asynchronous trigger with the same command as trigger.
     */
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


    /**
     * Synchronous reject: node users and sign flag are not passed, while backHandMode and
     * destination are; the unique-handling check runs before finishTask and each stage is timed.
     */
    @ApiOperation(value = "流程动作-驳回", notes = "流程动作-驳回", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
    public APIResult<Void> reject(@ApiParam(name = "rejectVo", value = "驳回参数对象", required = true) @RequestBody(required = true) BpmActionRejectVo rejectVo) {
        APIResult<Void> apiResult = new APIResult<>();

        IHandlerValidator<UniqueHandlerValidation> validator = null;

        String localId = UniqueIdUtil.getId();
        String step = "stop watch reject";
        StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "getCmd");
        try {
            IbpsTaskFinishCmd cmd = getCmd(rejectVo.getTaskId(), null, rejectVo.getActionName(), null, rejectVo.getOpinion(), rejectVo.getData(), null, null, null,
                    rejectVo.getVersion(), null, rejectVo.getBackHandMode(), rejectVo.getDestination(), rejectVo.getVariableMap());
            logger.info("complete:" + cmd.getTaskId());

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
            StopWatchUtil.stopAndPrintLocal(localId, step);
        }
        return apiResult;
    }


    /**
     * Asynchronous reject with the same command as reject and no unique-handling check.
     */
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

    /**
     * Synchronous reject to the starter, built like reject and checked for repeated handling
     * before finishTask.
     */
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

    /**
     * Asynchronous reject to the starter without the unique-handling check.
     */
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

	/**
	 * Synchronous reject to the previous step, built like reject, with the unique-handling check
	 * before finishTask.
	 */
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


	/**
	 * Asynchronous reject to the previous step without the unique-handling check.
	 */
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

	/**
	 * Central command builder for the VO-based actions. A non-blank taskId wins over taskIds; only
	 * the single-task path looks the task up, sets the data mode, variables and business key,
	 * while the batch path sets skipFormValidation. When both ids are blank, neither is set on the
	 * command.
	 */
	private IbpsTaskFinishCmd getCmd(String taskId, String taskIds, String actionName,String actionAlias,  String opinion, String busData, String nodeUsers,String triggerMultiInstance,String triggerUsers,int pageVersion, String directHandlerSign, String backHandMode, String requestDestination,Map<String, String> varMap) {
		String jumpType=JumpType.COMMON.getKey();
		String destination="";
		
		// As in the other builders, only the first nodeUsers entry supplies jumpType and nodeId,
		// and a missing jumpType becomes "".
		if(StringUtil.isNotEmpty(nodeUsers)) {
			List<Map> nodeUserList=JacksonUtil.getDTOList(nodeUsers, Map.class);
			if(BeanUtils.isNotEmpty(nodeUserList)) {
				Object jt=nodeUserList.get(0).get("jumpType");
				Object nid=nodeUserList.get(0).get("nodeId");
				jumpType=jt==null?"":jt.toString();
				destination=nid==null?"":nid.toString();
			}
		}
		
		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
		// The current request attributes and logging MDC are stored on the command so they travel
		// with it to finishTaskAsync and finishTasksAsync.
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
		// Unlike the request-based builders, this one also stores the jump type, node users,
		// trigger data, backHandMode and sign flag as command fields, besides the transit
		// variables.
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

		// A node chosen through nodeUsers becomes the destination only for select or free jumps
		// with a non-empty node id.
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

        // For reject and revoke the explicit destination replaces the nodeUsers one, but only when
        // non-empty. For example, a reject with nodeUsers naming n2 and requestDestination n1 ends
        // with destination n1; with an empty requestDestination, n2 stays only if the jump was
        // select or free.
        if(ActionType.REJECT.getKey().equals(actionName) || ActionType.REVOKE.getKey().equals(actionName)){
            destination = requestDestination;

            if(StringUtil.isNotEmpty(destination)) {
                cmd.setDestination(destination);
            }
        }

		if("true".equals(directHandlerSign)){
			cmd.addTransitVars("signDirect","1");
		}

		
		// The plain opinion is set first so handOpinion can replace it with a non-empty opinion
		// embedded in the form data.
		cmd.setApprovalOpinion(opinion);
		handOpinion(busData, cmd);

		// Only a single task is looked up; a missing one throws NoTaskException, which the
		// synchronous callers map to ERROR_BPMN_NO_TASK.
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
				cmd.setBusData(StringUtil.isNotEmpty(cmd.getBusData()) ? cmd.getBusData() : busData);
			}
			// varMap must be non-null whenever the node declares variables, because each declared
			// key is read from it.
			Map<String,Object> vars = getTaskVars(po.getProcDefId(), po.getNodeId(), varMap);
			cmd.setVariables(vars);
			cmd.setBusinessKey(bpmInst.getBizKey());
		}
		
		return cmd;
	}
	
	/**
	 * Same conversion as the request-based getTaskVars, but reads values from the posted variable
	 * map: declared variables with non-empty values are converted to their data types, and the
	 * rest are skipped.
	 */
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
		// Pages the tasks of a given user, defaulting to the current user when the userId
		// parameter is empty. The user's party entities are converted into a group map that the
		// repository uses along with the user id.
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
			// A failed party lookup is raised as BaseException and reported with the generic task
			// error code.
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
