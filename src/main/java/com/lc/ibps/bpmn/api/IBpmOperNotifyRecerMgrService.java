/*
 * Write endpoints under /bpm/operNotifyRecer for BpmOperNotifyRecerPo records. They share the base
 * path with the read interface but not its /query and /get routes.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmOperNotifyRecerPo;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 流程通知接收人 管理服务
 */
@RequestMapping("/bpm/operNotifyRecer")
@ResponseBody
public interface IBpmOperNotifyRecerMgrService {

	@RequestMapping("/save")
	APIResult<Void> save(BpmOperNotifyRecerPo bpmOperNotifyRecerPo);

	@RequestMapping("/remove")
	APIResult<Void> remove(String[] ids);
}
