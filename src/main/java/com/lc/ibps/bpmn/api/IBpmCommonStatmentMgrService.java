/*
 * Write endpoints under /bpm/commonStatment. Next to save and remove, setDefault takes only a
 * single id and returns no data.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmCommonStatmentPo;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 常用语 管理服务
 */
@RequestMapping("/bpm/commonStatment")
@ResponseBody
public interface IBpmCommonStatmentMgrService {

	@RequestMapping("/save")
	APIResult<Void> save(BpmCommonStatmentPo bpmCommonStatmentPo);

	@RequestMapping("/remove")
	APIResult<Void> remove(String[] ids);

	@RequestMapping("/setDefault")
	APIResult<Void> setDefault(String id);
}
