/*
 * Declares the read endpoints for task reminder settings and shares the /bpm/taskReminder prefix
 * with the management interface. Both lookups are keyed by a process definition id together with a
 * node id.
 */
package com.lc.ibps.bpmn.api;

import java.util.Map;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmTaskReminderPo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 任务催办设置 查询服务
 */
@RequestMapping("/bpm/taskReminder")
@ResponseBody
public interface IBpmTaskReminderService {

	/**
	 * Wraps the matches in a page list, even though the call takes no paging input.
	 */
	@RequestMapping("/findByDefIdAndNodeId")
	APIResult<APIPageList<BpmTaskReminderPo>> findByDefIdAndNodeId(String procDefId, String nodeId);

	/**
	 * Returns a loose map rather than a typed entity.
	 */
	@RequestMapping("/get")
	APIResult<Map<String, Object>> get(String procDefId, String nodeId);
}
