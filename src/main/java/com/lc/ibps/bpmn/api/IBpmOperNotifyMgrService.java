/*
 * Write endpoints under /bpm/operNotify. readAll takes an array of ids just as remove does, and
 * save takes a whole BpmOperNotifyPo; all of them return APIResult<Void>.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmOperNotifyPo;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 流程通知 管理服务
 */
@RequestMapping("/bpm/operNotify")
@ResponseBody
public interface IBpmOperNotifyMgrService {

	@RequestMapping("/readAll")
	APIResult<Void> readAll(String[] ids);

	@RequestMapping("/save")
	APIResult<Void> save(BpmOperNotifyPo bpmOperNotifyPo);

	@RequestMapping("/remove")
	APIResult<Void> remove(String[] ids);
}
