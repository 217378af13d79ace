/*
 * Authorization header row. BpmAuthRepository.buildInternal splits ownerIds on commas and fills
 * ownerNames and defKeys for display.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

import lombok.Getter;
import lombok.Setter;

/**
 * 流程分管授权：授权给 ownerIds（逗号分隔的用户 id）。
 */
@Getter
@Setter
public class BpmAuthPo extends AbstractPo {

	private static final long serialVersionUID = 1L;

	private String name;
	private String description;
	private String ownerIds;
	private String createBy;
	private Date createTime;
	/** 显示用：被授权人姓名、授权的流程 key */
	private String ownerNames;
	private String defKeys;
}
