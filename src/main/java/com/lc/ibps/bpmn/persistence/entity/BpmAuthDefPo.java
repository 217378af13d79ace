/*
 * Links an authorization (authId) to one process key. BpmDefineRepository's RIGHTS_SQL matches
 * rights as comma-delimited tokens.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

import lombok.Getter;
import lombok.Setter;

/**
 * 流程授权定义：一个授权所授权的流程与权限（逗号分隔，如 start,manage）。
 */
@Getter
@Setter
public class BpmAuthDefPo extends AbstractPo {

	private static final long serialVersionUID = 1L;

	private String authId;
	private String defKey;
	private String rights;
}
