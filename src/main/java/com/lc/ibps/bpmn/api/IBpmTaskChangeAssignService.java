/*
 * Read endpoints under /bpm/taskChangeAssign, paired with the write interface on the same base
 * path. query returns an APIPageList of BpmTaskChangeAssignPo for an APIRequest, and get returns
 * one record by id.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmTaskChangeAssignPo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 任务变更候选人 查询服务
 */
@RequestMapping("/bpm/taskChangeAssign")
@ResponseBody
public interface IBpmTaskChangeAssignService {

	@RequestMapping("/query")
	APIResult<APIPageList<BpmTaskChangeAssignPo>> query(APIRequest request);

	@RequestMapping("/get")
	APIResult<BpmTaskChangeAssignPo> get(String id);
}
