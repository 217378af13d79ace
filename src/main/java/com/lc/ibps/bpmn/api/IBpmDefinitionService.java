/*
 * Read endpoints for process definitions under /bpm/definition: lookup by id, by key or by form
 * key, and a paged query.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 流程定义 查询服务
 */
@RequestMapping("/bpm/definition")
@ResponseBody
public interface IBpmDefinitionService {

	@RequestMapping("/query")
	APIResult<APIPageList<BpmDefinePo>> query(APIRequest request);

	@RequestMapping("/get")
	APIResult<BpmDefinePo> get(String defId);

	@RequestMapping("/getByDefKey")
	APIResult<BpmDefinePo> getByDefKey(String defKey);

	@RequestMapping("/checkExist")
	APIResult<Boolean> checkExist(String defId, String defKey);

	@RequestMapping("/queryByFormKey")
	APIResult<APIPageList<BpmDefinePo>> queryByFormKey(APIRequest request);

	/**
	 * Returns void, so nothing is written from the return value; any output must go to the
	 * response directly.
	 */
	@RequestMapping("/bpmnXml")
	void bpmnXml(String defId, String type);

	/**
	 * If the response has already been committed with a file, CommittedResponseConverter writes
	 * nothing for this APIResult.
	 */
	@RequestMapping("/export")
	APIResult<Void> export(String[] ids);
}
