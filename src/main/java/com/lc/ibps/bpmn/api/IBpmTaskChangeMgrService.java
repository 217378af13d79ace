/*
 * Write endpoints under /bpm/taskChange. Alongside save and remove, setStatus takes a record id
 * and a status String and returns no data.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmTaskChangePo;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 流程任务变更 管理服务
 */
@RequestMapping("/bpm/taskChange")
@ResponseBody
public interface IBpmTaskChangeMgrService {

	@RequestMapping("/save")
	APIResult<Void> save(BpmTaskChangePo bpmTaskChangePo);

	@RequestMapping("/remove")
	APIResult<Void> remove(String[] ids);

	@RequestMapping("/setStatus")
	APIResult<Void> setStatus(String id, String status);
}
