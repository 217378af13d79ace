/*
 * Lombok bean pairing a definition id with its settings data.
 */
package com.lc.ibps.bpmn.vo;

import lombok.Getter;
import lombok.Setter;

/**
 * 保存流程设置：流程定义 id 与设置数据（JSON）。
 */
@Getter
@Setter
public class BpmDefinitionSettingVo {

	private String defId;
	private String data;
}
