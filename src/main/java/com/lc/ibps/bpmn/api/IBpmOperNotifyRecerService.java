/*
 * Read endpoints under /bpm/operNotifyRecer. query turns an APIRequest into an APIPageList of
 * BpmOperNotifyRecerPo, and get returns a single record by id, both inside APIResult.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmOperNotifyRecerPo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 流程通知接收人 查询服务
 */
@RequestMapping("/bpm/operNotifyRecer")
@ResponseBody
public interface IBpmOperNotifyRecerService {

	@RequestMapping("/query")
	APIResult<APIPageList<BpmOperNotifyRecerPo>> query(APIRequest request);

	@RequestMapping("/get")
	APIResult<BpmOperNotifyRecerPo> get(String id);
}
