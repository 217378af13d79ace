/*
 * Node definition bean that combines BPMN structure with stored settings. Jackson chooses the
 * class from the existing type property: "signTask" reads as SignNodeDefine and anything else as
 * this class. The graph links and the owning definition are left out of JSON. Equality and hashing
 * use nodeId only.
 */
package com.lc.ibps.bpmn.model.define;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.NodeAttributes;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.node.Button;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.api.model.node.SignNodeDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmTrigerFlowPo;

import lombok.Getter;
import lombok.Setter;

/**
 * 流程节点：来自 BPMN 的 id、名称、类型与连线，加上设置中该节点的人员、按钮、表单与属性。
 * 设置以 JSON 保存，连线不在其中。
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true, defaultImpl = DefaultBpmNodeDefine.class)
@JsonSubTypes(@JsonSubTypes.Type(value = SignNodeDefine.class, name = "signTask"))
public class DefaultBpmNodeDefine implements IBpmNodeDefine {

	private String nodeId;
	private String name;
	private NodeType type;
	private List<BpmIdentity> users = new ArrayList<BpmIdentity>();
	/**
	 * Null means no buttons are configured; the settings builder then fills in the default
	 * buttons.
	 */
	private List<Button> buttons;
	private IExtForm form;
	private NodeAttributes localProperties = new NodeAttributes();
	/** 本节点的动作触发启动的流程 */
	private List<BpmTrigerFlowPo> trigerFlows;
	/**
	 * The links are excluded from JSON, so they never come from stored settings.
	 */
	@JsonIgnore
	private List<IBpmNodeDefine> incomingNodeList = new ArrayList<IBpmNodeDefine>();
	@JsonIgnore
	private List<IBpmNodeDefine> outgoingNodeList = new ArrayList<IBpmNodeDefine>();
	@JsonIgnore
	private IBpmProcDefine<?> bpmProcDefine;

	@Override
	public boolean equals(Object o) {
		// Any IBpmNodeDefine with the same nodeId is equal, whatever its class or settings; two
		// null nodeIds are also equal.
		return o instanceof IBpmNodeDefine && Objects.equals(nodeId, ((IBpmNodeDefine) o).getNodeId());
	}

	@Override
	public int hashCode() {
		// Consistent with equals: a null nodeId hashes to 0.
		return Objects.hashCode(nodeId);
	}
}
