/*
 * A single endpoint under /bpm/reminder; execute takes no arguments and returns an APIResult
 * without data.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.cloud.entity.APIResult;

/**
 * 流程催办
 */
@RequestMapping("/bpm/reminder")
@ResponseBody
public interface IBpmReminderService {

	@RequestMapping("/execute")
	APIResult<Void> execute();
}
