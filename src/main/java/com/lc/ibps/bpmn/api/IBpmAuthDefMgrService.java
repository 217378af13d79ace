/*
 * Write endpoints under /bpm/authDef for BpmAuthDefPo records. save takes a whole record and
 * remove an array of ids; neither returns data.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmAuthDefPo;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 流程授权定义 管理服务
 */
@RequestMapping("/bpm/authDef")
@ResponseBody
public interface IBpmAuthDefMgrService {

	@RequestMapping("/save")
	APIResult<Void> save(BpmAuthDefPo bpmAuthDefPo);

	@RequestMapping("/remove")
	APIResult<Void> remove(String[] ids);
}
