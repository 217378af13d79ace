/*
 * Holds just a definition's designer XML beside the inherited id.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

import lombok.Getter;
import lombok.Setter;

/**
 * 流程定义的设计器 XML。
 */
@Getter
@Setter
public class BpmDefineXmlPo extends AbstractPo {

	private static final long serialVersionUID = 1L;

	private String defXml;
}
