/*
 * Read endpoints under /bpm/auth, alongside the write interface on the same path. query returns an
 * APIPageList of BpmAuthPo for an APIRequest, and get returns one record by id.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmAuthPo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 流程分管授权 查询服务
 */
@RequestMapping("/bpm/auth")
@ResponseBody
public interface IBpmAuthService {

	@RequestMapping("/query")
	APIResult<APIPageList<BpmAuthPo>> query(APIRequest request);

	@RequestMapping("/get")
	APIResult<BpmAuthPo> get(String id);
}
