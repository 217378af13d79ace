/*
 * Turns a user id into a process identity without any lookup. The id is copied as given, so
 * whether the user exists is not checked, and the identity type is always fixed.
 */
package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.bpmn.api.IBpmIdentityService;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.model.DefaultBpmIdentity;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 
 * <pre>
 * 描述：流程人员转换  服务实现
 * </pre>
 */
@Api(tags = "流程人员", value = "流程人员控制类")
@RestController
public class BpmIdentityProvider extends GenericProvider  implements IBpmIdentityService {

	@ApiOperation(value = "流程候选人转换", notes = "流程候选人转换" )
	@Override
	public APIResult<BpmIdentity> convertByUserId(@RequestParam(name = "userId", required = true) String userId) {
		APIResult<BpmIdentity> result = new APIResult<BpmIdentity>();
		try {
			DefaultBpmIdentity bpmIdentity = new DefaultBpmIdentity();
			bpmIdentity.setId(userId);
			// The identity type is fixed to "employee" whatever the id refers to.
			bpmIdentity.setType("employee");
			result.setData(bpmIdentity);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

}
