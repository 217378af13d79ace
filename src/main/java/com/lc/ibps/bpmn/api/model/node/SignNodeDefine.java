/*
 * Extends the common node definition with vote settings whose defaults require every vote to
 * agree: decideType agree, voteType percent, voteAmount 100.
 */
package com.lc.ibps.bpmn.api.model.node;

import java.util.ArrayList;
import java.util.List;

import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.model.define.DefaultBpmNodeDefine;

import lombok.Getter;
import lombok.Setter;

/**
 * 会签节点：多实例的用户任务，每个执行人一个任务，按投票规则结束。
 * 投票规则：decideType 为 agree（同意票达到即通过）或 oppose（反对票达到即否决）；voteType 为 amount（票数）或 percent（百分比）；
 * voteAmount 为所需的票数或百分比。privileges 为有特权（直接办理、补签）的人员。
 */
@Getter
@Setter
public class SignNodeDefine extends DefaultBpmNodeDefine {

	private String decideType = "agree";
	private String voteType = "percent";
	private int voteAmount = 100;
	/**
	 * Empty by default, so a node with no privilege entries grants no privileges to anyone.
	 */
	private List<SignPrivilege> privileges = new ArrayList<SignPrivilege>();

	/** 一类特权与拥有它的人员。 */
	@Getter
	@Setter
	public static class SignPrivilege {
		private String mode;
		private List<BpmIdentity> users = new ArrayList<BpmIdentity>();
	}
}
