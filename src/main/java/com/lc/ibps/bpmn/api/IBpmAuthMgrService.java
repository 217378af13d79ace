/*
 * Write endpoints under /bpm/auth. save takes a whole BpmAuthPo and remove an id array; both
 * return an APIResult with no data.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmAuthPo;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 流程分管授权 管理服务
 */
@RequestMapping("/bpm/auth")
@ResponseBody
public interface IBpmAuthMgrService {

	@RequestMapping("/save")
	APIResult<Void> save(BpmAuthPo bpmAuthPo);

	@RequestMapping("/remove")
	APIResult<Void> remove(String[] ids);
}
