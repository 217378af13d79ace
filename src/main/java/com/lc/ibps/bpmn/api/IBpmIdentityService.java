/*
 * A single endpoint under /bpm/identity that turns a user id into a BpmIdentity, wrapped in
 * APIResult.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 流程人员 服务
 */
@RequestMapping("/bpm/identity")
@ResponseBody
public interface IBpmIdentityService {

	@RequestMapping("/convertByUserId")
	APIResult<BpmIdentity> convertByUserId(String userId);
}
