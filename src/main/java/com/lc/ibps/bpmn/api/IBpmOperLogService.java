/*
 * Read endpoints under /bpm/operLog. Besides the paged query and get by id, bpmOperTypeEnumList
 * takes no arguments and returns a list of BpmOperTypeEnum constants rather than log records.
 */
package com.lc.ibps.bpmn.api;

import java.util.List;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.api.constant.BpmOperTypeEnum;
import com.lc.ibps.bpmn.persistence.entity.BpmOperLogPo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 流程操作日志 查询服务
 */
@RequestMapping("/bpm/operLog")
@ResponseBody
public interface IBpmOperLogService {

	@RequestMapping("/bpmOperTypeEnumList")
	APIResult<List<BpmOperTypeEnum>> bpmOperTypeEnumList();

	@RequestMapping("/query")
	APIResult<APIPageList<BpmOperLogPo>> query(APIRequest request);

	@RequestMapping("/get")
	APIResult<BpmOperLogPo> get(String id);
}
