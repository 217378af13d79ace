/*
 * Write endpoints under /bpm/definitionSetting. The two saveSetting overloads are told apart by
 * route: /saveSetting takes a definition id and a data String, while /saveSettingVo takes a
 * BpmDefinitionSettingVo.
 */
package com.lc.ibps.bpmn.api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.vo.BpmDefinitionSettingVo;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 流程定义设置 管理服务
 */
@RequestMapping("/bpm/definitionSetting")
@ResponseBody
public interface IBpmDefinitionSettingMgrService {

	@RequestMapping("/saveSetting")
	APIResult<Void> saveSetting(String defId, String data);

	@RequestMapping("/saveSettingVo")
	APIResult<Void> saveSetting(BpmDefinitionSettingVo bpmDefinitionSettingVo);
}
