/*
 * Declares the write endpoints for task reminder settings. Each endpoint returns an APIResult with
 * no payload.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmTaskReminderPo;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 任务催办设置 管理服务
 */
@RequestMapping("/bpm/taskReminder")
@ResponseBody
public interface IBpmTaskReminderMgrService {

	@RequestMapping("/save")
	APIResult<Void> save(BpmTaskReminderPo bpmTaskReminderPo);

	/**
	 * Takes an array of ids, so one call can remove several reminder settings.
	 */
	@RequestMapping("/remove")
	APIResult<Void> remove(String[] ids);
}
