/*
 * Serves paged listing, lookup by id, saving and bulk deletion of agent conditions as a Spring
 * service. Reads go straight to the injected repository and return its persistence objects. Writes
 * ask the repository for a BpmAgentCondition domain object and let that object persist. Each
 * method creates its APIResult before a try block and, if an Exception is raised, fills that
 * result with the BPMN error code and text instead of throwing, so callers inspect the result
 * rather than catch.
 */
package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.bpmn.api.IBpmAgentConditionMgrService;
import com.lc.ibps.bpmn.api.IBpmAgentConditionService;
import com.lc.ibps.bpmn.domain.BpmAgentCondition;
import com.lc.ibps.bpmn.persistence.entity.BpmAgentConditionPo;
import com.lc.ibps.bpmn.repository.BpmAgentConditionRepository;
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

@Api(tags = { "流程代理条件" }, value = "流程代理条件")
@Service
public class BpmAgentConditionProvider extends GenericProvider implements IBpmAgentConditionService, IBpmAgentConditionMgrService {

	// Injected by the container; it is both the read source and the factory for the domain objects
	// that perform writes.
	@Resource
	private BpmAgentConditionRepository bpmAgentConditionRepository;

	/**
	 * 分页查询【流程代理条件】<br>
	 */
	@ApiOperation(value = "流程代理条件列表", notes = "流程代理条件列表(分页条件查询)数据")
	@Override
	public APIResult<APIPageList<BpmAgentConditionPo>> query(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody APIRequest request) {
		// Created outside the try so the catch block can still fill it and the method returns it
		// on both paths.
		APIResult<APIPageList<BpmAgentConditionPo>> result = new APIResult<APIPageList<BpmAgentConditionPo>>();

		try {
			// The inherited helper turns the request's conditions into a QueryFilter that the
			// repository query consumes.
			QueryFilter queryFilter = this.getQueryFilter(request);
			List<BpmAgentConditionPo> bpmAgentConditionList = this.bpmAgentConditionRepository.query(queryFilter);
			// Wraps the fetched list in the page structure sent back to the caller.
			APIPageList<BpmAgentConditionPo> apiPageList = this.getAPIPageList(bpmAgentConditionList);
			result.setData(apiPageList);
		} catch (Exception e) {
			// On failure this method never reached setData, so a caller must check the result's
			// state before reading its data.
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * 通过id获取对象
	 */
	@ApiOperation(value = "根据id获取对象信息", notes = "根据id获取对象信息")
	@Override
	public APIResult<BpmAgentConditionPo> get(@ApiParam(name = "id", value = "查询id", required = true) @RequestParam(name = "id", required = true) String id) {
		APIResult<BpmAgentConditionPo> result = new APIResult<BpmAgentConditionPo>();

		try {
			// Whatever the repository returns for the id, including for an id with no record,
			// becomes the data without further checks here.
			BpmAgentConditionPo bpmAgentCondition = this.bpmAgentConditionRepository.get(id);
			result.setData(bpmAgentCondition);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}

		return result;
	}

	/**
	 * 保存【流程代理条件】<br>
	 */
	@ApiOperation(value = "保存信息", notes = "保存【流程代理条件】信息", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Override
	public APIResult<Void> save(@ApiParam(name = "bpmAgentConditionPo", value = "流程代理条件对象", required = true) @RequestBody BpmAgentConditionPo bpmAgentConditionPo) {
		APIResult<Void> result = new APIResult<Void>();

		try {
			// The posted object is wrapped in a domain object because saving goes through the
			// domain layer, not through the repository directly.
			BpmAgentCondition bpmAgentCondition = this.bpmAgentConditionRepository.newInstance(bpmAgentConditionPo);
			bpmAgentCondition.save();
			// Reached only when save() returned without throwing.
			result.setMessage("保存流程代理条件成功");
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * 删除【流程代理条件】<br>
	 */
	@ApiOperation(value = "批量删除", notes = "批量删除【流程代理条件】记录", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Override
	public APIResult<Void> remove(@ApiParam(name = "ids", value = "删除id数组", required = true) @RequestParam(name = "ids", required = true) String[] ids) {
		APIResult<Void> result = new APIResult<Void>();

		try {
			// An empty domain instance is enough here since the ids to delete are passed straight
			// to deleteByIds.
			BpmAgentCondition bpmAgentCondition = this.bpmAgentConditionRepository.newInstance();
			bpmAgentCondition.deleteByIds(ids);
			result.setMessage("删除流程代理条件成功");
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
}
