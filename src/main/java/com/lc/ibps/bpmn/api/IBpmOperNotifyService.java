/*
 * Read endpoints under /bpm/operNotify that return BpmOperNotifyPo records inside APIResult.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmOperNotifyPo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 流程通知 查询服务
 */
@RequestMapping("/bpm/operNotify")
@ResponseBody
public interface IBpmOperNotifyService {

	@RequestMapping("/query")
	APIResult<APIPageList<BpmOperNotifyPo>> query(APIRequest request);

	/**
	 * show is a Boolean object next to the id, so one route serves both values of that flag and
	 * may also receive null.
	 */
	@RequestMapping("/get")
	APIResult<BpmOperNotifyPo> get(String id, Boolean show);
}
