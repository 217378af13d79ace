/*
 * Exposes process operation log records through a service interface: paged query, single fetch,
 * save and bulk delete, plus a list of runtime operation types. Each method builds a fresh
 * APIResult and does its work inside a try block. On any exception it hands the result to the
 * inherited setExceptionResult with the ERROR_BPMN_MONITOR code and text instead of throwing, so
 * the caller still gets a result object back. Reads go through the injected repository and then
 * BpmOperLogBuilder, while writes wrap the data in a BpmOperLog domain object that the same
 * repository creates.
 */
package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.bpmn.api.IBpmOperLogMgrService;
import com.lc.ibps.bpmn.api.IBpmOperLogService;
import com.lc.ibps.bpmn.api.constant.BpmOperTypeEnum;
import com.lc.ibps.bpmn.builder.BpmOperLogBuilder;
import com.lc.ibps.bpmn.domain.BpmOperLog;
import com.lc.ibps.bpmn.persistence.entity.BpmOperLogPo;
import com.lc.ibps.bpmn.repository.BpmOperLogRepository;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 *
 * <pre>
 * 描述：流程操作日志 提供interface接口给到前端
 * </pre>
 */
@Api(tags = "流程操作日志", value = "流程操作日志控制类")
@Service
public class BpmOperLogProvider extends GenericProvider implements IBpmOperLogService, IBpmOperLogMgrService {
	
	/**
	 * Repository injected by the container and shared by every data method here; it reads stored
	 * rows and also creates the domain objects that perform save and delete.
	 */
	@Resource
	private BpmOperLogRepository bpmOperLogRepository;
	
	/**
	 * hidden=true keeps this operation out of the generated Swagger documentation, but the method
	 * can still be called.
	 */
	@ApiOperation(value = "流程操作类型",notes = "流程操作类型", hidden=true)
	public APIResult<List<BpmOperTypeEnum>> bpmOperTypeEnumList(){
		APIResult<List<BpmOperTypeEnum>> result = new APIResult<List<BpmOperTypeEnum>>();
		try {
			// The list comes from BpmOperTypeEnum.listRuntime rather than values(), so it holds
			// only the constants that method selects.
			List<BpmOperTypeEnum> operTypeList = BpmOperTypeEnum.listRuntime();
			result.setData(operTypeList);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_MONITOR.getCode(), StateEnum.ERROR_BPMN_MONITOR.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "【流程操作日志】列表", notes = "【流程操作日志】列表(分页条件查询)数据")
	@Override   
	public APIResult<APIPageList<BpmOperLogPo>> query(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmOperLogPo>> result = new APIResult<APIPageList<BpmOperLogPo>>();
		try {
			// The inherited getQueryFilter turns the request into the filter the repository takes,
			// and the filtered list it returns is later wrapped by getAPIPageList.
			QueryFilter queryFilter = this.getQueryFilter(request);
			List<BpmOperLogPo> bpmOperLogList = bpmOperLogRepository.query(queryFilter);
			// The return value of build is ignored, so it can only prepare the fetched records in
			// place before they are wrapped and returned.
			BpmOperLogBuilder.build(bpmOperLogList);
			APIPageList<BpmOperLogPo> apiPageList = this.getAPIPageList(bpmOperLogList);
			result.setData(apiPageList);		
		} catch (Exception e) {			
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_MONITOR.getCode(),StateEnum.ERROR_BPMN_MONITOR.getText(),e);
		}
		return result;
	}
	
	@ApiOperation(value = "【流程操作日志】明细页面", notes = "根据id查询对象信息")
	@Override
	public APIResult<BpmOperLogPo> get(@ApiParam(name = "id", value = "查询id", required = true)  @RequestParam(name = "id", required = true) String id) {
		APIResult<BpmOperLogPo> result = new APIResult<>();
		try {
			BpmOperLogPo bpmOperLog = bpmOperLogRepository.get(id);
			// The single record goes through the same builder as the list in query, so the list
			// and detail views return records prepared the same way.
			BpmOperLogBuilder.build(bpmOperLog);
			result.setData(bpmOperLog);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_MONITOR.getCode(), StateEnum.ERROR_BPMN_MONITOR.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "保存信息", notes = "保存【流程操作日志】信息", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Override
	public APIResult<Void> save(
			@ApiParam(name = "bpmOperLogPo", value = "保存的数据", required = true) @RequestBody(required = true) BpmOperLogPo bpmOperLogPo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// The posted Po becomes a BpmOperLog domain object bound to the repository, and save()
			// on it does the write. The success message is set only if no exception was thrown
			// before it.
			BpmOperLog bpmOperLog = bpmOperLogRepository.newInstance(bpmOperLogPo);
			bpmOperLog.save();			
			result.setMessage("保存流程操作日志成功");
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_MONITOR.getCode(), StateEnum.ERROR_BPMN_MONITOR.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "批量删除", notes = "批量删除【流程操作日志】记录", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Override
	public APIResult<Void> remove(
			@ApiParam(name = "id", value = "查询id", required = true) @RequestParam(name = "id", required = true) String[] ids) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// A domain instance with no data is created only to call deleteByIds. The ids arrive
			// as the repeated id request parameter.
			BpmOperLog bpmOperLog = bpmOperLogRepository.newInstance();
			bpmOperLog.deleteByIds(ids);
			result.setMessage("删除流程操作日志成功");
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_MONITOR.getCode(), StateEnum.ERROR_BPMN_MONITOR.getText(), e);
		}
		return result;
	}
	
}
