/*
 * Write endpoints for process definitions under /bpm/definition. They cover save, copy, removal,
 * data cleanup, category assignment, deployment, import of an uploaded file, suspend and recover,
 * and a favorites list. Every method returns APIResult<Void>, so callers learn only success or
 * failure.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 流程定义 管理服务
 */
@RequestMapping("/bpm/definition")
@ResponseBody
public interface IBpmDefinitionMgrService {

	@RequestMapping("/save")
	APIResult<Void> save(BpmDefinePo bpmDefinePo);

	@RequestMapping("/copy")
	APIResult<Void> copy(String oldDefId, String newDefKey);

	@RequestMapping("/remove")
	APIResult<Void> remove(String[] defIds);

	@RequestMapping("/cleanData")
	APIResult<Void> cleanData(String defId);

	@RequestMapping("/setCategory")
	APIResult<Void> setCategory(String typeId, String[] defIds);

	@RequestMapping("/deploy")
	APIResult<Void> deploy(String defId);

	@RequestMapping("/importBpm")
	APIResult<Void> importBpm(MultipartFile multipartFile);

	/**
	 * cascade is a Boolean object, so a request may leave it null; recover takes the same pair of
	 * arguments.
	 */
	@RequestMapping("/suspend")
	APIResult<Void> suspend(String defId, Boolean cascade);

	@RequestMapping("/recover")
	APIResult<Void> recover(String defId, Boolean cascade);

	/**
	 * Unlike remove and setCategory, the batch routes take all ids as one String, not as an array.
	 */
	@RequestMapping("/batchSuspend")
	APIResult<Void> batchSuspend(String defIds, Boolean cascade);

	@RequestMapping("/batchRecover")
	APIResult<Void> batchRecover(String defIds, Boolean cascade);

	@RequestMapping("/saveFavorites")
	APIResult<Void> saveFavorites(String[] defIds);

	@RequestMapping("/removeFavorites")
	APIResult<Void> removeFavorites(String[] defIds);

	@RequestMapping("/sortFavorites")
	APIResult<Void> sortFavorites(String sort, String[] defIds);
}
