/*
 * Exposes process task changes (transfers) as a Spring service: counting and listing changes,
 * loading one, starting a transfer, changing its status, deciding whether a task may be
 * transferred, and preparing an edit form. Both listing paths restrict rows to the current user
 * through OWNER_ID_ unless the request sets isIgnoreSuper to false and the caller is a super
 * administrator. Records read by get, query and edit-by-id pass through BpmTaskChangeBuilder
 * before being returned. Writes go through BpmTaskChange domain objects created by the repository,
 * with the current user id handed to shift and unshift. All endpoints turn exceptions into an
 * ERROR_BPMN result rather than throwing.
 */
package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmTaskChangeMgrService;
import com.lc.ibps.bpmn.api.IBpmTaskChangeService;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.define.BpmDefineAttributes;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.builder.BpmTaskChangeBuilder;
import com.lc.ibps.bpmn.domain.BpmTaskChange;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskChangePo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskChangeRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.cloud.utils.RequestUtil;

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
import org.springframework.web.bind.annotation.RequestParam;

/**
 * <pre> 
 * 描述：流程任务变更 API请求服务
 * </pre>
 */
@Api(tags = "流程任务变更", value = "流程任务变更控制类")
@Service
public class BpmTaskChangeProvider extends GenericProvider implements IBpmTaskChangeService,IBpmTaskChangeMgrService {
	/**
	 * Holds the task-change records and serves queries, counts, cascading loads and lookups by
	 * task.
	 */
	@Resource
	private BpmTaskChangeRepository bpmTaskChangeRepository;
	/**
	 * Used only to read the underlying task, both to check whether a transfer is allowed and to
	 * seed a new change for the edit page.
	 */
	@Resource
	private BpmTaskRepository bpmTaskRepository;

	@ApiOperation(value = "【任务变更候选人】列表统计", notes = "【任务变更候选人】列表(分页条件查询)数据统计")
	@Override
	public APIResult<Integer> queryCount(@ApiParam(name = "request",value = "传入查询请求json字符串", required = true)@RequestBody(required = true) APIRequest request) {
		APIResult<Integer> result = new APIResult<Integer>();
		try {
			QueryFilter queryFilter = getQueryFilter(request);
			// A missing flag defaults to true, so by default even a super administrator sees only
			// their own rows. Cases: flag true gives the owner filter; flag false and not super
			// gives the owner filter; flag false and super gives no owner filter, so all rows are
			// counted.
			Boolean isIgnoreSuper = RequestUtil.getBoolean(request, "isIgnoreSuper", true);
			// 忽略超级管理员身份时，只查询当前用户的数据
			if (isIgnoreSuper) {
				queryFilter.addFilter("OWNER_ID_", ContextUtil.getCurrentUserId(), QueryOP.EQUAL);
			} else {
				if (!ContextUtil.isSuper()) {
					queryFilter.addFilter("OWNER_ID_", ContextUtil.getCurrentUserId(), QueryOP.EQUAL);
				}
			}
			// Keep this filter logic in step with query, otherwise the count and the listed rows
			// can disagree.
			Integer count = bpmTaskChangeRepository.queryCount(queryFilter);
			result.setData(count);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}

		return result;
	}

	@ApiOperation(value = "【任务变更候选人】列表", notes = "【任务变更候选人】列表(分页条件查询)数据")
	@Override
	public APIResult<APIPageList<BpmTaskChangePo>>query(@ApiParam(name = "request",value = "传入查询请求json字符串", required = true)@RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmTaskChangePo>> result = new APIResult<APIPageList<BpmTaskChangePo>>();
		try {
			QueryFilter queryFilter = getQueryFilter(request);
			Boolean isIgnoreSuper = RequestUtil.getBoolean(request, "isIgnoreSuper", true);
			// 忽略超级管理员身份时，只查询当前用户的数据
			if (isIgnoreSuper) {
				queryFilter.addFilter("OWNER_ID_", ContextUtil.getCurrentUserId(), QueryOP.EQUAL);
			} else {
				if (!ContextUtil.isSuper()) {
					queryFilter.addFilter("OWNER_ID_", ContextUtil.getCurrentUserId(), QueryOP.EQUAL);
				}
			}
			// Adds a countSqlKey parameter with the value queryCount to the filter, for the
			// repository to read during the paged query.
			queryFilter.addParamsFilter("countSqlKey","queryCount");
			List<BpmTaskChangePo> bpmTaskChangeList = bpmTaskChangeRepository.query(queryFilter);
			// The builder's return value is not used, so the list as passed is what gets paged.
			BpmTaskChangeBuilder.build(bpmTaskChangeList);
			APIPageList<BpmTaskChangePo> apiPageList = getAPIPageList(bpmTaskChangeList);
			result.setData(apiPageList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "【任务变更候选人】列表", notes = "【任务变更候选人】列表数据(get请求)")
	public APIResult<List<BpmTaskChangePo>> query2() {
		APIResult<List<BpmTaskChangePo>> result = new APIResult<List<BpmTaskChangePo>>();
		// Reuses query, including its owner filtering, with a fixed APIRequest(1, 20); only the
		// data list is unwrapped from the page.
		APIResult<APIPageList<BpmTaskChangePo>> page = query(new APIRequest(1, 20));
		if (page.isSuccess() && BeanUtils.isNotEmpty(page.getData())) {
			result.setData(page.getData().getDataResult());
		} else {
			// A failed or empty query yields an empty list, so errors from query are not reported
			// to the caller of this method.
			result.setData(new ArrayList<BpmTaskChangePo>());
		}

		return result;
	}

	@ApiOperation(value = "【流程任务变更】明细页面", notes = "根据id查询对象信息")
	@Override
	public APIResult<BpmTaskChangePo>get(@ApiParam(name = "id",value = "查询id", required = true)@RequestParam(name = "id", required = true) String id) {
		APIResult<BpmTaskChangePo> result = new APIResult<BpmTaskChangePo>();
		try {
			// loadCascade rather than get, so related records come with the main one before the
			// builder runs.
			BpmTaskChangePo bpmTaskChange=  bpmTaskChangeRepository.loadCascade(id);
			BpmTaskChangeBuilder.build(bpmTaskChange);
			result.setData(bpmTaskChange);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "保存信息",notes = "保存【流程任务变更】信息",extensions=@Extension(properties=@ExtensionProperty(name="submitCtrl",value="Y")))
	@Override
	public APIResult<Void> save(@ApiParam(name = "bpmTaskChangePo",value = "保存的数据", required = true)@RequestBody(required = true) BpmTaskChangePo bpmTaskChangePo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			BpmTaskChange bpmTaskChange= bpmTaskChangeRepository.newInstance(bpmTaskChangePo);
			// The record is not saved here directly; the domain's shift call, given the current
			// user's id, carries out the transfer.
			bpmTaskChange.shift(ContextUtil.getCurrentUserId());
			result.setMessage("保存流程任务变更成功");
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "批量删除",notes = "批量删除【流程任务变更】记录",extensions=@Extension(properties=@ExtensionProperty(name="submitCtrl",value="Y")))
	@Override
	public APIResult<Void> remove(@ApiParam(name = "id", value = "查询id", required = true)@RequestParam(name = "id", required = true) String[] ids) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			BpmTaskChange bpmTaskChange= bpmTaskChangeRepository.newInstance();
			bpmTaskChange.deleteByIdsCascade(ids);
			result.setMessage("删除流程任务变更成功");
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "设置【流程任务变更】状态", notes = "设置【流程任务变更】状态",extensions=@Extension(properties=@ExtensionProperty(name="submitCtrl",value="Y")))
	@Override
	public APIResult<Void> setStatus(@ApiParam(name="id",value="取消id",required= true )@RequestParam(name="id",required=true) String id, @ApiParam(name="status",value="状态",required= false )@RequestParam(name="status",required=false, defaultValue ="cancel") String status) {
		APIResult<Void> result=new APIResult<Void>();
		try {
			// status defaults to "cancel" when the parameter is absent; it is written onto the
			// loaded record before the domain wrapper is built, so unshift works on the new value.
			BpmTaskChangePo bpmTaskChangePo= bpmTaskChangeRepository.get(id);
			bpmTaskChangePo.setStatus(status);
			BpmTaskChange bpmTaskChange =   bpmTaskChangeRepository.newInstance(bpmTaskChangePo);
			bpmTaskChange.unshift(ContextUtil.getCurrentUserId());
			result.setMessage("取消流程转办代理成功");
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "是否允许【流程任务变更】", notes = "是否允许【流程任务变更】")
	@Override
	public APIResult<Map<String, Boolean>> allowShfit(@ApiParam(name="taskId",value="流程id",required= true)@RequestParam(name="taskId",required=true) String taskId) {
		APIResult<Map<String, Boolean>> result=new APIResult<Map<String, Boolean>>();
		try {
			// If no task has this id, none of the branches below run and the result comes back
			// with no message and no hiddenDelegate variable, so callers must handle a missing
			// variable separately.
			BpmTaskPo taskPo= bpmTaskRepository.get(taskId);
			if(BeanUtils.isNotEmpty(taskPo)){
				IBpmDefineReader reader=AppUtil.getBean(IBpmDefineReader.class);
				//获取当前流程定义
				IBpmProcDefine<IBpmProcExtendDefine> procDefine=reader.getBpmProcDefine(taskPo.getProcDefId());
				//当前流程扩展属性
				BpmDefineAttributes attributes=procDefine.getBpmProcExtendDefine().getExtendAttributes();
				//外层属性是否允许转交
				boolean allow=attributes.isAllowTransTo();
				// hiddenDelegate is the inverse of the decision: false means the transfer is
				// allowed, true means the transfer option should be hidden.
				if(allow){
					//任务是否存在运行中的流程变更
					List<BpmTaskChangePo> chgList=bpmTaskChangeRepository.findByTask(taskId, "running");
					if(BeanUtils.isEmpty(chgList)){
						result.setMessage("允许转办");
						result.addVariable("hiddenDelegate", false);
					}else{
						result.setMessage("不允许转办");
						result.addVariable("hiddenDelegate", true);
					}
				}
				else{
					result.setMessage("不允许转办");
					result.addVariable("hiddenDelegate", true);
				}
			}
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
			// Message and hiddenDelegate are set after the error is recorded so that, on any
			// failure such as a missing process definition, the client still gets the refusal and
			// hides the transfer option.
			result.setMessage("不允许转办");
			result.addVariable("hiddenDelegate", true);
		}
		return result;
	}

	@ApiOperation(value = "【流程任务变更】编辑页面", notes = "根据id或任务id查询对象信息")
	@Override
	public APIResult<BpmTaskChangePo> edit(
		@ApiParam(name = "id",value = "流程任务变更id", required = false)@RequestParam(name = "id", required = false) String id,
		@ApiParam(name = "taskId",value = "流程id", required = false)@RequestParam(name = "taskId", required = false) String taskId) {
		APIResult<BpmTaskChangePo> result = new APIResult<BpmTaskChangePo>();
		try {
			BpmTaskChangePo bpmTaskChange =null;
			// id wins when both are given; with neither, data stays null and the call still
			// succeeds.
			if(StringUtil.isNotEmpty(id)){
				// 加载详细信息
				bpmTaskChange= bpmTaskChangeRepository.loadCascade(id);
				BpmTaskChangeBuilder.build(bpmTaskChange);
			} else if(StringUtil.isNotEmpty(taskId)){
				BpmTaskPo  bpmTask=bpmTaskRepository.get(taskId);
				// Builds an unsaved change for the task with type "shift" and a default
				// description, passing in the current user.
				bpmTaskChange=BpmTaskChangeBuilder.build(bpmTask, "shift", "默认转办描述", ContextUtil.getCurrentUser());
			}
			result.setData(bpmTaskChange);
		} catch (Exception e) {
			// 异常结果
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
}
