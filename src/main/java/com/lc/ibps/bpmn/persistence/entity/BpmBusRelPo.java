/*
 * One business record bound to a process instance. BpmBusRelRepository.getByInst looks up all such
 * rows by procInstId.
 */
package com.lc.ibps.bpmn.persistence.entity;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

import lombok.Getter;
import lombok.Setter;

/**
 * 流程实例与业务数据的关联：BO 编码与业务主键。
 */
@Getter
@Setter
public class BpmBusRelPo extends AbstractPo {

	private static final long serialVersionUID = 1L;

	private String procInstId;
	private String boCode;
	private String businesskey;
}
