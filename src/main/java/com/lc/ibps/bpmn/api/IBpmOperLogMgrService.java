/*
 * Write endpoints under /bpm/operLog. save takes a whole BpmOperLogPo and remove an id array; each
 * returns an APIResult without data.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmOperLogPo;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 流程操作日志 管理服务
 */
@RequestMapping("/bpm/operLog")
@ResponseBody
public interface IBpmOperLogMgrService {

	@RequestMapping("/save")
	APIResult<Void> save(BpmOperLogPo bpmOperLogPo);

	@RequestMapping("/remove")
	APIResult<Void> remove(String[] ids);
}
