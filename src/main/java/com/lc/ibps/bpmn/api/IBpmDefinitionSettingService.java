/*
 * Read endpoints under /bpm/definitionSetting. setting returns a loosely typed Map for a
 * definition named by id or key, plus parent definition and node ids. The two button routes each
 * return a list of Button for a node type.
 */
package com.lc.ibps.bpmn.api;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.api.model.node.Button;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 流程定义设置 查询服务
 */
@RequestMapping("/bpm/definitionSetting")
@ResponseBody
public interface IBpmDefinitionSettingService {

	@RequestMapping("/setting")
	APIResult<Map<String, Object>> setting(String defId, String defKey, String parentDefId, String parentNodeId);

	@RequestMapping("/buildFormVars")
	APIResult<String> buildFormVars(String defId);

	@RequestMapping("/editButton")
	APIResult<List<Button>> editButton(String nodeType);

	@RequestMapping("/initButton")
	APIResult<List<Button>> initButton(String nodeType);
}
