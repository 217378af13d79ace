/*
 * Offers the same four operations for agent definitions. A paged query and an id lookup return
 * repository persistence objects, while save and bulk delete run through a BpmAgentDef domain
 * object made by the repository. Every method returns an APIResult, and an Exception raised inside
 * is caught and recorded on that result with the BPMN error code and text, so nothing is rethrown
 * to the caller.
 */
package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.bpmn.api.IBpmAgentDefMgrService;
import com.lc.ibps.bpmn.api.IBpmAgentDefService;
import com.lc.ibps.bpmn.domain.BpmAgentDef;
import com.lc.ibps.bpmn.persistence.entity.BpmAgentDefPo;
import com.lc.ibps.bpmn.repository.BpmAgentDefRepository;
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

@Api(tags = {"流程代理定义"}, value = "流程代理定义控制类")
@Service
public class BpmAgentDefProvider extends GenericProvider implements IBpmAgentDefService, IBpmAgentDefMgrService {

	// Shared by all four methods, both for reads and for creating domain instances.
	@Resource
	private BpmAgentDefRepository bpmAgentDefRepository;

	@ApiOperation(value = "流程代理定义列表", notes = "流程代理定义列表(分页条件查询)数据")
	@Override
	public APIResult<APIPageList<BpmAgentDefPo>> query(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody APIRequest request) {
		APIResult<APIPageList<BpmAgentDefPo>> result = new APIResult<APIPageList<BpmAgentDefPo>>();

		try {
			// Conditions and paging in the request are converted by the inherited helper before
			// the repository sees them.
			QueryFilter queryFilter = this.getQueryFilter(request);
			List<BpmAgentDefPo> bpmAgentDefList = this.bpmAgentDefRepository.query(queryFilter);
			// The query result is passed unchanged into the page wrapper; no post-processing
			// happens in between.
			APIPageList<BpmAgentDefPo> apiPageList = this.getAPIPageList(bpmAgentDefList);
			result.setData(apiPageList);
		} catch (Exception e) {
			// Maps any failure to the BPMN error code, so clients see one error category whatever
			// the exception type.
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * 通过id获取对象
	 */
	@ApiOperation(value = "根据id获取对象信息", notes = "根据id获取对象信息")
	@Override
	public APIResult<BpmAgentDefPo> get(@ApiParam(name = "id", value = "查询id", required = true) @RequestParam(name = "id", required = true) String id) {
		APIResult<BpmAgentDefPo> result = new APIResult<BpmAgentDefPo>();

		try {
			// The record for the id goes straight into the result; no check for absence is made
			// here.
			BpmAgentDefPo bpmAgentDef = this.bpmAgentDefRepository.get(id);
			result.setData(bpmAgentDef);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}

		return result;
	}

	@ApiOperation(value = "保存信息", notes = "保存【流程代理定义】信息", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Override
	public APIResult<Void> save(@ApiParam(name = "bpmAgentDefPo", value = "流程代理定义对象", required = true) @RequestBody BpmAgentDefPo bpmAgentDefPo) {
		APIResult<Void> result = new APIResult<Void>();

		try {
			// Saving requires the domain wrapper around the posted object; the message below is
			// set only if save() does not throw.
			BpmAgentDef bpmAgentDef = this.bpmAgentDefRepository.newInstance(bpmAgentDefPo);
			bpmAgentDef.save();
			result.setMessage("保存流程代理定义成功");
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "批量删除", notes = "批量删除【流程代理定义】记录", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Override
	public APIResult<Void> remove(@ApiParam(name = "ids", value = "查询id数组", required = true) @RequestParam(name = "ids", required = true) String[] ids) {
		APIResult<Void> result = new APIResult<Void>();

		try {
			// The domain instance is created empty because only the ids are passed on.
			BpmAgentDef bpmAgentDef = this.bpmAgentDefRepository.newInstance();
			bpmAgentDef.deleteByIds(ids);
			result.setMessage("删除流程代理定义成功");
		} catch (Exception e) {
			// If deleteByIds throws, the success message is skipped and the error fields are set
			// instead.
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
}
