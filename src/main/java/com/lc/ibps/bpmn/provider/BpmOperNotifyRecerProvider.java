/*
 * Offers paged query, single fetch, save and bulk delete for notification receiver records. There
 * is no builder step and no filtering by current user, so records come back as the repository
 * produced them. Reads call BpmOperNotifyRecerRepository directly, while save and delete go
 * through a BpmOperNotifyRecer domain object that the repository creates. Any exception is caught
 * and reported via setExceptionResult with the ERROR_BPMN code and text, so each method still
 * returns its result object.
 */
package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.bpmn.api.IBpmOperNotifyRecerMgrService;
import com.lc.ibps.bpmn.api.IBpmOperNotifyRecerService;
import com.lc.ibps.bpmn.domain.BpmOperNotifyRecer;
import com.lc.ibps.bpmn.persistence.entity.BpmOperNotifyRecerPo;
import com.lc.ibps.bpmn.repository.BpmOperNotifyRecerRepository;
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
 * 描述：流程通知接收列表 服务交互类
 * </pre>
 */
@Api(tags = "流程通知接收列表", value = "流程通知接收列表控制类")
@Service
public class BpmOperNotifyRecerProvider extends GenericProvider implements IBpmOperNotifyRecerService, IBpmOperNotifyRecerMgrService {
	
	/**
	 * Repository injected by the container and used by every method, either for direct reads or to
	 * create domain objects for writes.
	 */
	@Resource
	private BpmOperNotifyRecerRepository bpmOperNotifyRecerRepository;

	@ApiOperation(value = "【流程通知接收列表】列表", notes = "【流程通知接收列表】列表(分页条件查询)数据")
	@Override   
	public APIResult<APIPageList<BpmOperNotifyRecerPo>> query(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmOperNotifyRecerPo>> result = new APIResult<APIPageList<BpmOperNotifyRecerPo>>();
		try {
			QueryFilter queryFilter = this.getQueryFilter(request);
			// Unlike the notification listing, no user id is added here, so the filter holds only
			// what the request supplies.
			List<BpmOperNotifyRecerPo> bpmOperNotifyRecerList = bpmOperNotifyRecerRepository.query(queryFilter);
			APIPageList<BpmOperNotifyRecerPo> apiPageList = this.getAPIPageList(bpmOperNotifyRecerList);
			result.setData(apiPageList);		
		} catch (Exception e) {			
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(),StateEnum.ERROR_BPMN.getText(),e);
		}
		return result;
	}
	
	@ApiOperation(value = "【流程通知接收列表】明细页面", notes = "根据id获取对象信息")
	@Override
	public APIResult<BpmOperNotifyRecerPo> get(@ApiParam(name = "id", value = "查询id", required = true)  @RequestParam(name = "id", required = true) String id) {
		APIResult<BpmOperNotifyRecerPo> result = new APIResult<>();
		try {
			// The record goes back unchanged from the repository; nothing is marked read or built
			// here. What a missing id yields depends on the repository.
			BpmOperNotifyRecerPo bpmOperNotifyRecer = bpmOperNotifyRecerRepository.get(id);
			result.setData(bpmOperNotifyRecer);
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "保存信息", notes = "保存【流程通知接收列表】信息", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Override
	public APIResult<Void> save(
			@ApiParam(name = "bpmOperNotifyRecerPo", value = "保存的数据", required = true) @RequestBody(required = true) BpmOperNotifyRecerPo bpmOperNotifyRecerPo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// The write goes through save() on the domain object, not the cascading save used for
			// notifications.
			BpmOperNotifyRecer bpmOperNotifyRecer = bpmOperNotifyRecerRepository.newInstance(bpmOperNotifyRecerPo);
			bpmOperNotifyRecer.save();			
			result.setMessage("保存流程通知接收列表成功");
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "批量删除", notes = "批量删除【流程通知接收列表】记录", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Override
	public APIResult<Void> remove(
			@ApiParam(name = "id", value = "查询id", required = true) @RequestParam(name = "id", required = true) String[] ids) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// Bulk delete goes through an empty domain instance. deleteByIds is the non-cascading
			// call, unlike the deleteByIdsCascade used by the notification provider.
			BpmOperNotifyRecer bpmOperNotifyRecer = bpmOperNotifyRecerRepository.newInstance();
			bpmOperNotifyRecer.deleteByIds(ids);
			result.setMessage("删除流程通知接收列表成功");
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
}
