package com.lc.ibps.bpmn.provider;

import com.google.common.collect.Maps;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmTaskMgrService;
import com.lc.ibps.bpmn.api.IBpmTaskService;
import com.lc.ibps.bpmn.api.exception.HandlingTaskException;
import com.lc.ibps.bpmn.api.exception.LockedTaskException;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.exception.SuspendException;
import com.lc.ibps.bpmn.api.model.def.BpmDefLayout;
import com.lc.ibps.bpmn.api.model.image.BpmProcessStatusColor;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;
import com.lc.ibps.bpmn.api.model.vo.QualifiedExecutor;
import com.lc.ibps.bpmn.api.service.BpmApprovalService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmTaskManagerService;
import com.lc.ibps.bpmn.api.service.DiagramService;
import com.lc.ibps.bpmn.domain.BpmTask;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.FlowStatusColorUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestParam;

@Api(tags = "流程任务", value = "流程任务控制类")
@Service
public class BpmTaskProvider extends GenericProvider implements IBpmTaskService, IBpmTaskMgrService {
	@Resource
	private BpmTaskRepository bpmTaskRepository;

	@Resource
	private BpmProcInstService bpmInstService;

	@Resource
	private BpmTaskManagerService bpmTaskManagerService;

	@Resource
	private DiagramService diagramService;

	@Resource
	private BpmApprovalService bpmApprovalService;

	@Resource
	private BpmInstRepository bpmProcInstRepository;

	@Autowired
	private IPartyUserService partyUserService;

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
			int bpmNodeUserShowCount = Integer.valueOf(AppUtil.getProperty("bpm.node.user.show.count", "5"));
			data.put("bpmNodeUserShowCount", bpmNodeUserShowCount);
			result.setData(data);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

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

}
