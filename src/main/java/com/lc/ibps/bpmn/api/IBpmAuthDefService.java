/*
 * Read endpoints under /bpm/authDef, sharing the base path with the write interface. query maps an
 * APIRequest to an APIPageList of BpmAuthDefPo, and get returns one record by id.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmAuthDefPo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 流程授权定义 查询服务
 */
@RequestMapping("/bpm/authDef")
@ResponseBody
public interface IBpmAuthDefService {

	@RequestMapping("/query")
	APIResult<APIPageList<BpmAuthDefPo>> query(APIRequest request);

	@RequestMapping("/get")
	APIResult<BpmAuthDefPo> get(String id);
}
