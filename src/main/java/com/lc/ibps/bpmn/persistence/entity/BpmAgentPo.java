/*
 * Agent header row. BpmAgentRepository.loadCascade fills its agentDefs and conditions lists, and
 * getAgenter reads isEnabled, the two time bounds and agentType.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;
import java.util.List;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

import lombok.Getter;
import lombok.Setter;

/**
 * 流程代理：委托人（delegator）在有效期内把任务交给代理人（agenter）；类型 all 全部流程、part 指定流程、condition 按条件。
 */
@Getter
@Setter
public class BpmAgentPo extends AbstractPo {

	private static final long serialVersionUID = 1L;

	private String title;
	private String delegatorId;
	private String agenterId;
	private String agentType;
	/**
	 * A null effectiveTime or expiryTime leaves that side of the validity window open in the
	 * getAgenter query.
	 */
	private Date effectiveTime;
	private Date expiryTime;
	/**
	 * The getAgenter query compares this against 'Y'.
	 */
	private String isEnabled;
	private String createBy;
	private Date createTime;
	/** 显示用：委托人、代理人姓名 */
	private String delegatorName;
	private String agenterName;
	/** 子表：代理的流程、代理条件 */
	private List<BpmAgentDefPo> agentDefs;
	private List<BpmAgentConditionPo> conditions;
}
