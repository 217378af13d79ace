/*
 * Process definition row that doubles as IBpmDefine. Its defId accessors map straight onto the
 * inherited id, so both names address the same primary key.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import com.lc.ibps.bpmn.api.model.define.IBpmDefine;

import lombok.Getter;
import lombok.Setter;

/**
 * 流程定义：设计器的 BPMN XML（defXml），发布到引擎的 BPMN（bpmnXml，为空时取 defXml），设置（setting，JSON）。
 * 同一个 key 的各个版本中 isMain 为 Y 的是主版本；status 为 draft（未发布）、deploy（已发布）或 suspend（挂起）。
 */
@Getter
@Setter
public class BpmDefinePo extends AbstractPo implements IBpmDefine {

	private static final long serialVersionUID = 1L;

	private String name;
	private String defKey;
	private String description;
	private String typeId;
	private String status;
	private Integer version;
	/**
	 * getByDefKey selects the row of a key whose value here is 'Y'.
	 */
	private String isMain;
	private String bpmnDefId;
	private String bpmnDeployId;
	private String defXml;
	private String bpmnXml;
	private String setting;
	private String boCode;
	private Integer boVersion;
	private String createBy;
	private Date createTime;
	private String updateBy;
	private Date updateTime;
	/** 显示用：分类名、是否已收藏 */
	private String typeName;
	/**
	 * Stays null until BpmDefineRepository.loadFavorites sets it.
	 */
	private Boolean favorites;

	/**
	 * Left out of Jackson output; it only reads the inherited id field.
	 */
	@Override
	@JsonIgnore
	public String getDefId() {
		return id;
	}

	/**
	 * Writes the inherited id, so setting defId also changes id.
	 */
	public void setDefId(String defId) {
		this.id = defId;
	}
}
