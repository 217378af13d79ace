/*
 * Serves process notifications for the signed-in user: paged listing, a detail lookup that also
 * marks the notice read, bulk mark-as-read, cascading save and cascading bulk delete. Where a
 * method needs the user, it reads the current user id from ContextUtil. Persistence goes to
 * BpmOperNotifyRepository or to a BpmOperNotify domain object created by it, and read results pass
 * through BpmOperNotifyBuilder together with that user id. Exceptions are caught and reported
 * through setExceptionResult with the ERROR_BPMN code and text, so the caller receives a result
 * instead of an exception.
 */
package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmOperNotifyMgrService;
import com.lc.ibps.bpmn.api.IBpmOperNotifyService;
import com.lc.ibps.bpmn.builder.BpmOperNotifyBuilder;
import com.lc.ibps.bpmn.domain.BpmOperNotify;
import com.lc.ibps.bpmn.persistence.entity.BpmOperNotifyPo;
import com.lc.ibps.bpmn.repository.BpmOperNotifyRepository;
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
 * 描述：流程通知 服务交互类
 * </pre>
 */
@Api(tags = "流程通知", value = "流程通知控制类")
@Service
public class BpmOperNotifyProvider extends GenericProvider implements IBpmOperNotifyService, IBpmOperNotifyMgrService {
	
	@Resource
	private BpmOperNotifyRepository bpmOperNotifyRepository;

	@ApiOperation(value = "【流程通知】列表", notes = "【流程通知】列表(分页条件查询)数据")
	@Override   
	public APIResult<APIPageList<BpmOperNotifyPo>> query(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmOperNotifyPo>> result = new APIResult<APIPageList<BpmOperNotifyPo>>();
		try {
			QueryFilter queryFilter = this.getQueryFilter(request);
			// The current user's id is added to the filter under the key cuser before the query
			// runs, so the listing is parameterised by who is calling and not only by the request.
			queryFilter.addParamsFilter("cuser", ContextUtil.getCurrentUserId());
			List<BpmOperNotifyPo> bpmOperNotifyList = bpmOperNotifyRepository.query(queryFilter);
			// The same user id goes to the builder, so the prepared records can depend on the
			// caller as well as on the stored data.
			BpmOperNotifyBuilder.build(bpmOperNotifyList, ContextUtil.getCurrentUserId());
			APIPageList<BpmOperNotifyPo> apiPageList = this.getAPIPageList(bpmOperNotifyList);
			result.setData(apiPageList);		
		} catch (Exception e) {			
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(),StateEnum.ERROR_BPMN.getText(),e);
		}
		return result;
	}
	
	@ApiOperation(value = "【流程通知】明细页面", notes = "根据id获取对象信息")
	@Override
	public APIResult<BpmOperNotifyPo> get(@ApiParam(name = "id", value = "查询id", required = true)  @RequestParam(name = "id", required = true) String id, @ApiParam(name = "show", value = "show", required = false) @RequestParam(name = "show", required = false, defaultValue = "false") Boolean show) {
		APIResult<BpmOperNotifyPo> result = new APIResult<>();
		try {
			// With show=true the notice is loaded with its related data through loadCascade;
			// otherwise get fetches only the notice itself. The request parameter defaults to
			// false, so a missing show never reaches the unboxing in the if as null.
			BpmOperNotifyPo bpmOperNotify = null;
			if(show) {
				bpmOperNotify = bpmOperNotifyRepository.loadCascade(id);
			} else {
				bpmOperNotify = bpmOperNotifyRepository.get(id);
			}
			// Viewing the detail has a side effect: the domain object marks the notice with this
			// id as read for the current user. This happens after the fetch and before the builder
			// runs, whichever branch loaded the notice.
			BpmOperNotify bpmOperNotifyDomain = bpmOperNotifyRepository.newInstance();
			bpmOperNotifyDomain.read(id, ContextUtil.getCurrentUserId());
			BpmOperNotifyBuilder.build(bpmOperNotify, ContextUtil.getCurrentUserId());
			result.setData(bpmOperNotify);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "【流程通知】标记已读", notes = "【流程通知】标记已读", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Override
	public APIResult<Void> readAll(
			@ApiParam(name = "ids", value = "ids", required = true) @RequestParam(name = "ids", required = true) String[] ids) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// This is the same read call as in get, but with the whole id array, so one request
			// marks several notices read for the current user.
			BpmOperNotify bpmOperNotifyDomain = bpmOperNotifyRepository.newInstance();
			bpmOperNotifyDomain.read(ids, ContextUtil.getCurrentUserId());
			result.setMessage("流程通知标记已读成功");
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "保存信息", notes = "保存【流程通知】信息", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Override
	public APIResult<Void> save(
			@ApiParam(name = "bpmOperNotifyPo", value = "保存的数据", required = true) @RequestBody(required = true) BpmOperNotifyPo bpmOperNotifyPo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// saveCascade is used rather than save, so data linked to the notice is written along
			// with it. It matches the cascading delete in remove.
			BpmOperNotify bpmOperNotify = bpmOperNotifyRepository.newInstance(bpmOperNotifyPo);
			bpmOperNotify.saveCascade();
			result.setMessage("保存流程通知成功");
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "批量删除", notes = "批量删除【流程通知】记录", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Override
	public APIResult<Void> remove(
			@ApiParam(name = "id", value = "查询id", required = true) @RequestParam(name = "id", required = true) String[] ids) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// deleteByIdsCascade removes the notices with the given ids together with their linked
			// data, matching the cascading save. An empty domain instance is enough because the
			// ids are passed straight to the call.
			BpmOperNotify bpmOperNotify = bpmOperNotifyRepository.newInstance();
			bpmOperNotify.deleteByIdsCascade(ids);
			result.setMessage("删除流程通知成功");
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
}
