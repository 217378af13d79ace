/*
 * Holds per-node settings as plain fields. Only jumpType has a default value.
 */
package com.lc.ibps.bpmn.api.model.define;

import lombok.Getter;
import lombok.Setter;

/**
 * 节点属性：是否隐藏意见、路径；跳转方式（common、select、free，可逗号组合）；
 * 驳回方式（forbidden 禁止、section 只能驳回到 rejectSection 所列节点，其他为允许）。
 */
@Getter
@Setter
public class NodeAttributes {

	private boolean hideOpinion;
	private boolean hidePath;
	/**
	 * Defaults to the common mode, so a node with no setting follows the process flow.
	 */
	private String jumpType = "common";
	private String rejectType;
	private String rejectSection;
}
