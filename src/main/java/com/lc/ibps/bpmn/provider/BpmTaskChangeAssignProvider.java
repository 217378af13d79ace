/*
 * Serves the task-change candidate records as a Spring service: listing, fetching one, saving and
 * batch-deleting, each handed to the injected repository or to a domain object it creates. Every
 * method builds its own APIResult and runs its work in a try block. On any exception it records
 * the ERROR_BPMN code and text through setExceptionResult instead of throwing, so callers must
 * check the result rather than catch.
 */
package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.bpmn.api.IBpmTaskChangeAssignMgrService;
import com.lc.ibps.bpmn.api.IBpmTaskChangeAssignService;
import com.lc.ibps.bpmn.domain.BpmTaskChangeAssign;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskChangeAssignPo;
import com.lc.ibps.bpmn.repository.BpmTaskChangeAssignRepository;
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
 * <pre>
 * 描述：任务变更候选人 API请求服务
 * </pre>
 */
@Api(tags = "任务变更候选人", value = "任务变更候选人控制类")
@Service
public class BpmTaskChangeAssignProvider extends GenericProvider implements IBpmTaskChangeAssignService,IBpmTaskChangeAssignMgrService {
	/**
	 * Single data-access point for this class; reads return persistence objects directly, while
	 * writes go through domain objects obtained from newInstance.
	 */
	@Resource
	private BpmTaskChangeAssignRepository bpmTaskChangeAssignRepository;

	/**
	 * Turns the request into a QueryFilter through the inherited helper, runs it and wraps the
	 * list in a page object; no owner restriction is added here, unlike the task-change listing.
	 */
	@ApiOperation(value = "【任务变更候选人】列表", notes = "【任务变更候选人】列表(分页条件查询)数据")
	@Override
	public APIResult<APIPageList<BpmTaskChangeAssignPo>>query(@ApiParam(name = "request",value = "传入查询请求json字符串", required = true)@RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmTaskChangeAssignPo>> result = new APIResult<APIPageList<BpmTaskChangeAssignPo>>();
		try {
			QueryFilter queryFilter = getQueryFilter(request);
			List<BpmTaskChangeAssignPo> bpmTaskChangeAssignList = bpmTaskChangeAssignRepository.query(queryFilter);
			APIPageList<BpmTaskChangeAssignPo> apiPageList = getAPIPageList(bpmTaskChangeAssignList);
			result.setData(apiPageList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "【任务变更候选人】明细页面", notes = "根据id查询对象信息")
	@Override
	public APIResult<BpmTaskChangeAssignPo>get(@ApiParam(name = "id",value = "查询id", required = true)@RequestParam(name = "id", required = true) String id) {
		APIResult<BpmTaskChangeAssignPo> result = new APIResult<BpmTaskChangeAssignPo>();
		try {
			// The repository result is passed on as is, so an id with no record produces no error
			// here.
			BpmTaskChangeAssignPo bpmTaskChangeAssign=  bpmTaskChangeAssignRepository.get(id);
			result.setData(bpmTaskChangeAssign);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "保存信息",notes = "保存【任务变更候选人】信息",extensions=@Extension(properties=@ExtensionProperty(name="submitCtrl",value="Y")))
	@Override
	public APIResult<Void> save(@ApiParam(name = "bpmTaskChangeAssignPo",value = "保存的数据", required = true)@RequestBody(required = true) BpmTaskChangeAssignPo bpmTaskChangeAssignPo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// The incoming entity is wrapped in a domain object because storing it is done by
			// save() on that wrapper, not by the repository.
			BpmTaskChangeAssign bpmTaskChangeAssign= bpmTaskChangeAssignRepository.newInstance(bpmTaskChangeAssignPo);
			bpmTaskChangeAssign.save();
			result.setMessage("保存任务变更候选人成功");
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "批量删除",notes = "批量删除【任务变更候选人】记录",extensions=@Extension(properties=@ExtensionProperty(name="submitCtrl",value="Y")))
	@Override
	public APIResult<Void> remove(@ApiParam(name = "id", value = "查询id", required = true)@RequestParam(name = "id", required = true) String[] ids) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// An empty domain instance is enough for deletion since deleteByIds works from the id
			// array alone; unlike the task-change provider, this is not the cascading delete.
			BpmTaskChangeAssign bpmTaskChangeAssign= bpmTaskChangeAssignRepository.newInstance();
			bpmTaskChangeAssign.deleteByIds(ids);
			result.setMessage("删除任务变更候选人成功");
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
}
