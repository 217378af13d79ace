/*
 * A single write route, /bpm/guide/save, that takes a whole BpmGuidePo; reading is done through a
 * separate interface.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmGuidePo;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 流程指南 管理服务
 */
@RequestMapping("/bpm/guide")
@ResponseBody
public interface IBpmGuideMgrService {

	@RequestMapping("/save")
	APIResult<Void> save(BpmGuidePo bpmGuidePo);
}
