/*
 * Saves and reads the guide text attached to a process definition. `save` rejects input that lacks
 * `context` or `defId` before touching storage; otherwise it wraps the posted entity in a domain
 * object and saves it. `get` looks the guide up by definition id. Exceptions are turned into error
 * results through the shared provider helper.
 */
package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.IBpmGuideMgrService;
import com.lc.ibps.bpmn.api.IBpmGuideService;
import com.lc.ibps.bpmn.domain.BpmGuide;
import com.lc.ibps.bpmn.persistence.entity.BpmGuidePo;
import com.lc.ibps.bpmn.repository.BpmGuideRepository;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 
 * <pre>
 * 描述：流程指南  服务类
 * </pre>
 */
@Api(tags = "流程指南", value = "流程指南")
@Service
public class BpmGuideProvider extends GenericProvider implements IBpmGuideService, IBpmGuideMgrService {

	@Resource
	private BpmGuideRepository bpmGuideRepository;

	@ApiOperation(value = "保存信息", notes = "保存流程指南", extensions =@Extension(properties = @ExtensionProperty (name = "submitCtrl", value = "Y")))
	@Override
	public APIResult<Void> save(
			@ApiParam(name = "bpmGuidePo", value = "流程指南对象", required = true)
			@RequestBody(required = true) BpmGuidePo bpmGuidePo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// Failed validation returns early, with the error code and message set directly
			// instead of through `setExceptionResult`; a null `bpmGuidePo` throws here instead and
			// lands in the catch.
			if (StringUtil.isEmpty(bpmGuidePo.getContext()) || StringUtil.isEmpty(bpmGuidePo.getDefId())) {
				logger.error("流程指南信息不完整，保存失败");
				result.setState(StateEnum.ERROR_BPMN.getCode());
				result.setMessage("流程指南信息不完整，保存失败");
				return result;
			}
			// The full parameter is logged as JSON only after validation passes.
			logger.debug("com.lc.ibps.bpmn.provider.BpmGuideProvider.save()--------->parameter:" + bpmGuidePo.toJsonString());
			// The domain object is built around the posted entity, and `save` persists it.
			BpmGuide bpmGuide = bpmGuideRepository.newInstance(bpmGuidePo);
			bpmGuide.save();
			result.setMessage("保存指南信息成功");
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
	@ApiOperation(value = "查询流程指南", notes = "查询流程指南")
	@Override
	public APIResult<BpmGuidePo> get(
			@ApiParam(name = "defId", value = "流程指南id", required = true)
			@RequestParam(name = "defId", required = true) String defId) {
		APIResult<BpmGuidePo> result = new APIResult<BpmGuidePo>();
		try {
			BpmGuidePo bpmGuidePo = bpmGuideRepository.getByDefId(defId);
			// The success message is set whether or not a guide was found; when none exists, the
			// data may be null.
			result.setData(bpmGuidePo);
			result.setMessage("获取指南信息成功");
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

}
