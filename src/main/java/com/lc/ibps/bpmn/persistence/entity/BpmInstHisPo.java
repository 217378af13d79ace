/*
 * Finished-instance type that reuses every field and accessor of BpmInstPo.
 */
package com.lc.ibps.bpmn.persistence.entity;

/**
 * 已结束的流程实例（BPM_INST_HIS），列与运行中的实例相同。
 */
public class BpmInstHisPo extends BpmInstPo {

	private static final long serialVersionUID = 1L;
}
