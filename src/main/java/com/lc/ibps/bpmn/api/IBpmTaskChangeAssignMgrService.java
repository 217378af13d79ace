/*
 * Write endpoints under /bpm/taskChangeAssign. save takes a whole BpmTaskChangeAssignPo and remove
 * an id array; both return APIResult<Void>.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmTaskChangeAssignPo;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 任务变更候选人 管理服务
 */
@RequestMapping("/bpm/taskChangeAssign")
@ResponseBody
public interface IBpmTaskChangeAssignMgrService {

	@RequestMapping("/save")
	APIResult<Void> save(BpmTaskChangeAssignPo bpmTaskChangeAssignPo);

	@RequestMapping("/remove")
	APIResult<Void> remove(String[] ids);
}
