/*
 * Read endpoints for task changes under /bpm/taskChange: a count, a paged query, an unpaged list,
 * get by id, a per-task flag map and an edit view.
 */
package com.lc.ibps.bpmn.api;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmTaskChangePo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 流程任务变更 查询服务
 */
@RequestMapping("/bpm/taskChange")
@ResponseBody
public interface IBpmTaskChangeService {

	@RequestMapping("/queryCount")
	APIResult<Integer> queryCount(APIRequest request);

	@RequestMapping("/query")
	APIResult<APIPageList<BpmTaskChangePo>> query(APIRequest request);

	/**
	 * Takes no arguments and returns a plain List, not an APIPageList as query does.
	 */
	@RequestMapping("/query2")
	APIResult<List<BpmTaskChangePo>> query2();

	@RequestMapping("/get")
	APIResult<BpmTaskChangePo> get(String id);

	/**
	 * The route and the method both keep the spelling allowShfit, so callers must use it exactly
	 * as written. Returns a Map of named Boolean flags for one task id.
	 */
	@RequestMapping("/allowShfit")
	APIResult<Map<String, Boolean>> allowShfit(String taskId);

	@RequestMapping("/edit")
	APIResult<BpmTaskChangePo> edit(String id, String taskId);
}
