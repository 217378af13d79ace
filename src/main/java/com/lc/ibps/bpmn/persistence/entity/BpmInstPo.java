/*
 * Process instance row implementing IBpmProcInst. It pairs this service's ids (procDefId,
 * parentInstId) with the engine's bpmnDefId and bpmnInstId.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;

import lombok.Getter;
import lombok.Setter;

/**
 * 流程实例：运行中的在 BPM_INST，结束后移到 BPM_INST_HIS（BpmInstHisPo）。
 * status 为 draft、running、suspend、end 或 manualend；curNode 为当前节点 id（逗号分隔）。
 */
@Getter
@Setter
public class BpmInstPo extends AbstractPo implements IBpmProcInst {

	private static final long serialVersionUID = 1L;

	private String subject;
	private String procDefId;
	private String procDefKey;
	private String procDefName;
	private String bizKey;
	private String dataMode;
	private String bpmnDefId;
	private String bpmnInstId;
	private String typeId;
	private String status;
	/**
	 * Split on commas before comparing with a single node id.
	 */
	private String curNode;
	private String parentInstId;
	private String createBy;
	private Date createTime;
	private String updateBy;
	private Date updateTime;
	private Date endTime;
	/** 显示用：发起人姓名 */
	private String creator;
}
