/*
 * Lombok bean carrying a data id, a target node and business data.
 */
package com.lc.ibps.bpmn.vo;

import lombok.Getter;
import lombok.Setter;

/**
 * 同意至指定节点：业务数据 id（实例的业务主键）、目标节点与业务数据。
 */
@Getter
@Setter
public class BpmAgreeToDestNodeVo {

	private String dataId;
	private String nodeId;
	private String data;
}
