/*
 * Extends BpmTaskPo with three string display fields, inheriting every task column and accessor.
 */
package com.lc.ibps.bpmn.persistence.model;

import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;

import lombok.Getter;
import lombok.Setter;

/**
 * 待办任务，带实例发起人的 id、姓名与头像。
 */
@Getter
@Setter
public class BpmTaskVo extends BpmTaskPo {

	private static final long serialVersionUID = 1L;

	private String instCreateBy;
	private String instCreator;
	private String instCreatorPhoto;
}
