/*
 * Static button catalogue by node type. Start, user task and sign task nodes each have a fixed
 * list of code and label pairs, and a leading "*" on a code marks a default button. getButtons
 * returns either all of a type's buttons or only its defaults, with the "*" removed.
 */
package com.lc.ibps.bpmn.helper;

import java.util.ArrayList;
import java.util.List;

import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.model.node.Button;

/**
 * 各类节点可用的按钮；初始化时只给默认的那些（名称前带 * 的）。
 */
public class BpmButtonConfig {

	private static final String[][] START = { { "*startFlow", "启动" }, { "*draft", "保存草稿" }, { "*flowImage", "流程图" } };
	private static final String[][] USERTASK = { { "*agree", "同意" }, { "*save", "保存" }, { "*reject", "驳回" }, { "rejectToPrevious", "驳回上一步" },
			{ "rejectToStart", "驳回发起人" }, { "lock", "锁定" }, { "unlock", "解锁" }, { "shift", "转办" }, { "trigger", "触发流程" },
			{ "endProcess", "终止" }, { "*flowImage", "流程图" }, { "*approvalHistory", "审批历史" } };
	private static final String[][] SIGNTASK = { { "*agree", "同意" }, { "*oppose", "反对" }, { "*abandon", "弃权" }, { "addSign", "补签" },
			{ "*save", "保存" }, { "reject", "驳回" }, { "rejectToStart", "驳回发起人" }, { "endProcess", "终止" }, { "*flowImage", "流程图" },
			{ "*approvalHistory", "审批历史" } };

	public static List<Button> getButtons(NodeType nodeType) {
		return getButtons(nodeType, false);
	}

	/** init 为 true 时只给默认按钮。 */
	public static List<Button> getButtons(NodeType nodeType, boolean init) {
		List<Button> buttons = new ArrayList<Button>();
		// Any other node type, including null, gets an empty list.
		String[][] config = NodeType.START.equals(nodeType) ? START : NodeType.USERTASK.equals(nodeType) ? USERTASK
				: NodeType.SIGNTASK.equals(nodeType) ? SIGNTASK : new String[0][];
		for (String[] button : config) {
			// For example, USERTASK with init true yields agree, save, reject, flowImage and
			// approvalHistory; with init false it yields all twelve.
			boolean isDefault = button[0].startsWith("*");
			if (isDefault || !init) {
				// replace strips every "*" in the code, not only the leading one.
				buttons.add(new Button(button[0].replace("*", ""), button[1]));
			}
		}
		return buttons;
	}
}
