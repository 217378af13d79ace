/*
 * Manages agent records with a paged query, a cascading id lookup, cascading save and delete, and
 * an enable switch. The query narrows results to the current user's own delegations unless the
 * user is a super administrator. Both read methods pass the loaded records through
 * BpmAgentBuilder.build before returning them. Writes go through a BpmAgent domain object obtained
 * from the repository, using its cascade variants. As in the other providers, each method catches
 * Exception and reports it through the APIResult with the BPMN error code.
 */
package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmAgentMgrService;
import com.lc.ibps.bpmn.api.IBpmAgentService;
import com.lc.ibps.bpmn.builder.BpmAgentBuilder;
import com.lc.ibps.bpmn.domain.BpmAgent;
import com.lc.ibps.bpmn.persistence.entity.BpmAgentPo;
import com.lc.ibps.bpmn.repository.BpmAgentRepository;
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

@Api(tags = { "流程代理" }, value = "流程代理控制类")
@Service
public class BpmAgentProvider extends GenericProvider implements IBpmAgentService, IBpmAgentMgrService {

	// Supplies both the list and cascade reads and the BpmAgent instances used for writes.
	@Resource
	private BpmAgentRepository bpmAgentRepository;

	/**
	 * 分页查询【流程代理】<br>
	 */
	@ApiOperation(value = "【流程代理】列表", notes = "【流程代理】列表(分页条件查询)数据")
	@Override
	public APIResult<APIPageList<BpmAgentPo>> query(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody APIRequest request) {
		APIResult<APIPageList<BpmAgentPo>> result = new APIResult<APIPageList<BpmAgentPo>>();

		try {
			QueryFilter queryFilter = this.getQueryFilter(request);
			// Example: a non-super user whose id is u1 gets DELEGATOR_ID_ = u1 added to the
			// filters from the request, so rows with another delegator are left out; a super
			// administrator's filter is used as sent.
			if (!ContextUtil.isSuper()) {// 非超级管理员，只能看自己的数据
				queryFilter.addFilter("DELEGATOR_ID_", ContextUtil.getCurrentUserId(), QueryOP.EQUAL);
			}
			List<BpmAgentPo> bpmAgentList = this.bpmAgentRepository.query(queryFilter);
			// The list is handed to BpmAgentBuilder.build before wrapping, so whatever the builder
			// sets on the entries is part of the response.
			BpmAgentBuilder.build(bpmAgentList);
			APIPageList<BpmAgentPo> apiPageList = this.getAPIPageList(bpmAgentList);
			result.setData(apiPageList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * 通过id获取对象
	 */
	@ApiOperation(value = "根据id查询【流程代理】信息", notes = "根据id查询【流程代理】信息,id可为空")
	@Override
	public APIResult<BpmAgentPo> get(@ApiParam(name = "id", value = "查询id", required = false) @RequestParam(name = "id", required = false) String id) {
		APIResult<BpmAgentPo> result = new APIResult<BpmAgentPo>();

		try {
			// The id is optional, so a null id reaches loadCascade unchanged and the repository
			// decides what comes back.
			BpmAgentPo bpmAgent = this.bpmAgentRepository.loadCascade(id);
			// The single-object build overload is applied to the loaded record, matching what the
			// list query does.
			BpmAgentBuilder.build(bpmAgent);
			result.setData(bpmAgent);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}

		return result;
	}

	/**
	 * 保存【流程代理】<br>
	 */
	@ApiOperation(value = "保存【流程代理】信息", notes = "保存【流程代理】信息", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Override
	public APIResult<Void> save(@ApiParam(name = "bpmAgentPo", value = "流程代理对象", required = true) @RequestBody BpmAgentPo bpmAgentPo) {
		APIResult<Void> result = new APIResult<Void>();

		try {
			// Persists through saveCascade on the domain object built from the posted data.
			BpmAgent bpmAgent = this.bpmAgentRepository.newInstance(bpmAgentPo);
			bpmAgent.saveCascade();
			result.setMessage("保存流程代理成功");
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * 删除【流程代理】<br>
	 */
	@ApiOperation(value = "批量删除", notes = "批量删除【流程代理】记录", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Override
	public APIResult<Void> remove(@ApiParam(name = "ids", value = "查询id数组", required = true) @RequestParam(name = "ids", required = true) String[] ids) {
		APIResult<Void> result = new APIResult<Void>();

		try {
			BpmAgent bpmAgent = this.bpmAgentRepository.newInstance();
			// The required ids parameter means a request without it is rejected by Spring before
			// this method runs.
			bpmAgent.deleteByIdsCascade(ids);
			result.setMessage("删除流程代理成功");
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "设置流程代理", notes = "设置 流程代理 启用/禁用", extensions = { @Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	@Override
	public APIResult<Void> setEnable(@ApiParam(name = "id", value = "id", required = true) @RequestParam(name = "id", required = true) String id,
			@ApiParam(name = "isEnabled", value = "isEnabled", required = true) @RequestParam(name = "isEnabled", required = true) String isEnabled) {
		APIResult<Void> result = new APIResult<Void>();

		try {
			BpmAgent bpmAgent = this.bpmAgentRepository.newInstance();
			// id and isEnabled are passed on as the given strings; interpreting the flag value is
			// left to the domain object.
			bpmAgent.setEnable(id, isEnabled);
			result.setMessage("流程代理成功");
		} catch (Exception e) {
			// A failed toggle leaves only the error fields on the result, with no success message.
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
}
