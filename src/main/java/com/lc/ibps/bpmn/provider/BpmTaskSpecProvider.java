/*
 * Moves the process instances of one business record forward to a requested node by approving the
 * current user's pending tasks on them. Both public operations first require non-blank dataId and
 * nodeId. They then query the instances whose business key equals dataId; unless the filter
 * already has a status, only draft, running or suspended instances are included. For each instance
 * whose current node lists nodeId as a direct outgoing node and is not already at nodeId, they
 * collect the user's task ids through getBpmTaskIds and submit them to agreeBatch or
 * agreeBatchAsync. Downstream failures are turned into exceptions: BaseException, or the
 * IllegalArgumentException from hutool's Assert. The catch blocks then record these as error codes
 * in the result.
 */
package com.lc.ibps.bpmn.provider;

import cn.hutool.core.lang.Assert;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.PermissionException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmInstService;
import com.lc.ibps.bpmn.api.IBpmNodeDefService;
import com.lc.ibps.bpmn.api.IBpmTaskService;
import com.lc.ibps.bpmn.api.IBpmTaskServiceSpec;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.exception.HandlingTaskException;
import com.lc.ibps.bpmn.api.exception.LockedTaskException;
import com.lc.ibps.bpmn.api.exception.NoTaskException;
import com.lc.ibps.bpmn.api.exception.SuspendException;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.helper.BpmInstBuilder;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.vo.BpmActionAgreeBatchVo;
import com.lc.ibps.bpmn.vo.BpmAgreeToDestNodeVo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * 流程任务控制器类。
 */
@Api(tags = "流程任务", value = "流程任务控制类")
@Service
public class BpmTaskSpecProvider extends GenericProvider implements IBpmTaskServiceSpec {

	@Resource
	private IBpmInstService bpmInstService;
	@Resource
	private IBpmNodeDefService bpmNodeDefService;
	@Resource
	private IBpmTaskService bpmTaskService;
	@Resource
	private BpmInstRepository bpmInstRepository;

	@ApiOperation(value = "流程动作-同意至指定节点", notes = "流程动作-同意至指定节点", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
	@Override
	public APIResult<Void> agreeToDestNodeByData(
		@ApiParam(name = "agreeVo", value = "同意至指定节点动作参数对象", required = true) @RequestBody(required = true) BpmAgreeToDestNodeVo agreeVo) {

		APIResult<Void> apiResult = new APIResult<Void>();
		try {
			String realDataId = agreeVo.getDataId();
			String nodeId = agreeVo.getNodeId();

			// 提取参数
			if(!StringUtil.isNotBlank(agreeVo.getDataId()) || !StringUtil.isNotBlank(agreeVo.getNodeId())) {
				// Both ids are validated before any query runs, so an incomplete request never
				// touches the repository.
				throw new BaseException("数据不完整！");
			}
			// Starts from the inherited query filter; the business-key condition and the default
			// status set are added to whatever that filter already holds.
			QueryFilter queryFilter = this.getQueryFilter();
			// 查询实例
			queryFilter.addFilter("BIZ_KEY_", realDataId, QueryOP.EQUAL);
			Map<String, Object> params = queryFilter.getParams();
			// Both spellings are checked so that a status condition already in the filter is
			// honoured. In that case the default set of draft, running and suspended is not added
			// on top of it.
			if (!params.containsKey("STATUS_") && !params.containsKey("status_")) {
				queryFilter.addFilter("STATUS_", new String[] {ProcInstStatus.STATUS_DRAFT.getKey(), ProcInstStatus.STATUS_RUNNING.getKey(), ProcInstStatus.STATUS_SUSPEND.getKey() }, QueryOP.IN);
			}
			// The record's instances are found whoever started them.
			List<BpmInstPo> bpmInstList = bpmInstRepository.query(queryFilter);
			// 填充扩展属性
			BpmInstBuilder.build(bpmInstList);
			// When no instance matches, nothing is approved and the call still reports success.
			if(BeanUtils.isNotEmpty(bpmInstList)) {
				for(BpmInstPo instance : bpmInstList) {
					//判断目标节点是否为当前节点的后续节点，且不是当前节点
					boolean nextNode = isNextNode(instance, nodeId);
					// Example: an instance at node A has outgoing nodes B and C. A nodeId of B
					// triggers approval, while D is skipped. A nodeId of A is skipped even if A
					// loops back to itself, because of the second check.
					if(nextNode && !instance.getCurNode().equals(nodeId)) {
						// Only the data id is passed on, so getBpmTaskIds resolves tasks from the
						// first instance returned for that business key, which is not necessarily
						// the instance of this loop iteration.
						doFlowAgree(realDataId);
					}
				}
			}

			apiResult.setMessage("任务办理成功");
		}catch (LockedTaskException e) {
			 // The specific task exceptions are caught before the generic Exception so that each
			 // maps to its own StateEnum code; if that order were reversed they would all fall
			 // into ERROR_BPMN_TASK.
			 setExceptionResult(apiResult, StateEnum.ERROR_BPMN_LOCKED_TASK.getCode(), StateEnum.ERROR_BPMN_LOCKED_TASK.getText(), e);
	    }  catch(SuspendException e) {
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_SUSPEND_TASK.getCode(), StateEnum.ERROR_BPMN_SUSPEND_TASK.getText(), e);
		} catch (PermissionException e) {
		    setExceptionResult(apiResult, StateEnum.ERROR_BPMN_PERMISSION_TASK.getCode(), StateEnum.ERROR_BPMN_PERMISSION_TASK.getText(), e);
		} catch (NoTaskException e) {
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_NO_TASK.getCode(), StateEnum.ERROR_BPMN_NO_TASK.getText(), e);
		}catch (HandlingTaskException e) {
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_HANDLING_TASK.getCode(), StateEnum.ERROR_BPMN_HANDLING_TASK.getText(), e);
		}catch (Exception e) {
			// This branch also receives the IllegalArgumentException from Assert in doFlowAgree
			// and any BaseException thrown by the helpers.
			setExceptionResult(apiResult, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return apiResult;
	}

	@ApiOperation(value = "流程动作-异步同意至指定节点", notes = "流程动作-异步同意至指定节点", hidden=true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Override
    public APIResult<Void> agreeToDestNodeByDataAsync(
	      @ApiParam(name = "agreeVo", value = "同意至指定节点动作参数对象", required = true) @RequestBody(required = true) BpmAgreeToDestNodeVo agreeVo) {

        APIResult<Void> apiResult = new APIResult<Void>();
        try {
            String realDataId = agreeVo.getDataId();
            String nodeId = agreeVo.getNodeId();

            // 提取参数
            if(!StringUtil.isNotBlank(agreeVo.getDataId()) || !StringUtil.isNotBlank(agreeVo.getNodeId())) {
                throw new BaseException("数据不完整！");
            }
            QueryFilter queryFilter = this.getQueryFilter();
            // 查询实例
            queryFilter.addFilter("BIZ_KEY_", realDataId, QueryOP.EQUAL);
            Map<String, Object> params = queryFilter.getParams();
            if (!params.containsKey("STATUS_") && !params.containsKey("status_")) {
                queryFilter.addFilter("STATUS_", new String[] {ProcInstStatus.STATUS_DRAFT.getKey(), ProcInstStatus.STATUS_RUNNING.getKey(), ProcInstStatus.STATUS_SUSPEND.getKey() }, QueryOP.IN);
            }
            List<BpmInstPo> bpmInstList = bpmInstRepository.query(queryFilter);
            // 填充扩展属性
            BpmInstBuilder.build(bpmInstList);
            if(BeanUtils.isNotEmpty(bpmInstList)) {
                for(BpmInstPo instance : bpmInstList) {
                    //判断目标节点是否为当前节点的后续节点，且不是当前节点
                    boolean nextNode = isNextNode(instance, nodeId);
                    if(nextNode && !instance.getCurNode().equals(nodeId)) {
                        // The same selection as the synchronous variant, but the batch goes to
                        // agreeBatchAsync.
                        doFlowAgreeAsync(realDataId);
                    }
                }
            }

            apiResult.setMessage("任务提交成功");
        }catch (Exception e) {
            // Unlike the synchronous variant, every exception here, including lock, suspend or
            // permission failures, is reported under the general task error code.
            setExceptionResult(apiResult, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
        }
        return apiResult;
    }

	/**
	 * 判断目标节点是否为当前节点的直接后续节点
	 *
	 * @param instance
	 * @param nodeId
	 * @return
	 */
	private boolean isNextNode(BpmInstPo instance, String nodeId) {
		String curNode = instance.getCurNode();
		// Outgoing nodes are looked up from the instance's own definition and current node, so
		// instances of different definitions under one business key are each checked against their
		// own graph.
		APIResult<List<IBpmNodeDefine>> outgoingNodesResult = bpmNodeDefService.getOutgoingNodes(instance.getProcDefId(), curNode);

		if(outgoingNodesResult.isFailed()) {
			// A failed lookup becomes an exception so that the caller's catch blocks report it,
			// rather than the failure being mistaken for having no matching node.
			throw new BaseException(outgoingNodesResult.getCause());
		} else {
			if(BeanUtils.isNotEmpty(outgoingNodesResult.getData())) {
				List<IBpmNodeDefine> outgoingNodes = outgoingNodesResult.getData();
				for(IBpmNodeDefine outgoingNode : outgoingNodes) {
					if(outgoingNode.getNodeId().equals(nodeId)) {
						return true;
					}
				}
			}
		}
		// Also reached when the current node has no outgoing nodes, as at an end node, so such
		// instances are never advanced.
		return false;
	}

	private String doFlowAgree(String dataId) {
		// The current user is passed explicitly; the fallback inside getBpmTaskIds would resolve
		// to that same user anyway.
		String taskIds = getBpmTaskIds(dataId, ContextUtil.getCurrentUserId());
		// 添加任务办理命令
		BpmActionAgreeBatchVo agreeVo = new BpmActionAgreeBatchVo();
		// Comma-joined ids, which can be an empty string when the user holds no task on the
		// instance; how agreeBatch treats that is decided by the task service.
		agreeVo.setTaskIds(taskIds);
		APIResult<Void> result = bpmTaskService.agreeBatch(agreeVo);

		// A failed batch raises IllegalArgumentException carrying the cause, which the caller
		// records under ERROR_BPMN_TASK. The returned string is not used by any caller.
		Assert.isTrue(result.isSuccess(), result.getCause());
		return "";
	}

	private String doFlowAgreeAsync(String dataId) {
        String taskIds = getBpmTaskIds(dataId, ContextUtil.getCurrentUserId());
        // 添加任务办理命令
        BpmActionAgreeBatchVo agreeVo = new BpmActionAgreeBatchVo();
        agreeVo.setTaskIds(taskIds);
        // The same contract as doFlowAgree, except that the batch is handed to the asynchronous
        // agree operation.
        APIResult<Void> result = bpmTaskService.agreeBatchAsync(agreeVo);

        Assert.isTrue(result.isSuccess(), result.getCause());
        return "";
    }

	/**
	 * 根据业务数据对应的唯一标识id查询出在流程进行中的任务id，以逗号分隔返回
	 *
	 * @param bizId 业务数据对应的唯一标识id
	 * @param userId 用户id
	 */
	private String getBpmTaskIds(String bizId, String userId) {
		if (StringUtil.isBlank(userId)) {
			userId = ContextUtil.getCurrentUserId();
		}

		List<String> taskIds = new ArrayList<>();
		APIRequest request = new APIRequest();
		request.setRequestPage(null);
		// Only the business key is filtered here, without the status restriction the callers
		// apply, so instances in any status can be found.
		request.addParameters("Q^BIZ_KEY_^S", bizId);
		// 流程实例查询（不论由谁发起）
		APIResult<APIPageList<BpmInstPo>> instResult = new APIResult<>();
		// The repository list is wrapped in a local APIResult so that the same success-and-data
		// checks used for the task query apply to it.
		instResult.setData(getAPIPageList(bpmInstRepository.query(getQueryFilter(request))));
		if (instResult.isSuccess() && BeanUtils.isNotEmpty(instResult.getData())) {
			// Only the first instance is used, in whatever order the repository returns.
			BpmInstPo inst = instResult.getData().getDataResult().get(0);
			// Clearing the request drops the business-key parameter, so the task query is filtered
			// only by user and instance id.
			request.clear();
			request.addParameters("userId", userId);
			request.addParameters("Q^PROC_INST_ID_^S", inst.getId());
			// 根据用户和流程实例id查询待办任务
			APIResult<APIPageList<BpmTaskPo>> taskResult = bpmTaskService.queryByUserId(request);
			if (taskResult.isSuccess() && BeanUtils.isNotEmpty(taskResult.getData())) {
				List<BpmTaskPo> tasks = taskResult.getData().getDataResult();
				for (BpmTaskPo task : tasks) {
					taskIds.add(task.getId());
				}
			} else {
				// A successful but empty task result leaves the list empty; only a failed one
				// throws.
				if (taskResult.isFailed()) {
					throw new BaseException(taskResult.getCause());
				}
			}
		} else {
			if (instResult.isFailed()) {
				throw new BaseException(instResult.getCause());
			}
		}
		// For example, tasks t1 and t2 yield "t1,t2", and no tasks yield an empty string.
		return String.join(",", taskIds);
	}

}
