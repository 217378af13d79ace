/*
 * Read endpoints under /bpm/commonStatment that return BpmCommonStatmentPo records inside
 * APIResult.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmCommonStatmentPo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 常用语 查询服务
 */
@RequestMapping("/bpm/commonStatment")
@ResponseBody
public interface IBpmCommonStatmentService {

	@RequestMapping("/query")
	APIResult<APIPageList<BpmCommonStatmentPo>> query(APIRequest request);

	@RequestMapping("/get")
	APIResult<BpmCommonStatmentPo> get(String id);

	/**
	 * Takes the same APIRequest input and returns the same APIPageList result type as query, but
	 * is bound to its own /queryIncludeNull route.
	 */
	@RequestMapping("/queryIncludeNull")
	APIResult<APIPageList<BpmCommonStatmentPo>> queryIncludeNull(APIRequest request);
}
