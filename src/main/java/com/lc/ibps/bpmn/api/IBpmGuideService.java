/*
 * Read endpoint under /bpm/guide. Its get takes a parameter named defId rather than the id that
 * other get routes take.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmGuidePo;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 流程指南 查询服务
 */
@RequestMapping("/bpm/guide")
@ResponseBody
public interface IBpmGuideService {

	@RequestMapping("/get")
	APIResult<BpmGuidePo> get(String defId);
}
