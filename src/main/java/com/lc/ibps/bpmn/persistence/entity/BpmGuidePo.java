/*
 * Guide text (context) attached to one process definition through defId.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

import lombok.Getter;
import lombok.Setter;

/**
 * 流程指南：一个流程定义的说明。
 */
@Getter
@Setter
public class BpmGuidePo extends AbstractPo {

	private static final long serialVersionUID = 1L;

	private String defId;
	private String context;
}
