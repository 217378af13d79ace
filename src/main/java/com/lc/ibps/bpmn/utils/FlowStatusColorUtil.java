/*
 * Holds a fixed table of status key, display label and hex colour, exposed both as a list and
 * through lookup by key.
 */
package com.lc.ibps.bpmn.utils;

import java.util.ArrayList;
import java.util.List;

import com.lc.ibps.bpmn.api.model.image.BpmProcessStatusColor;

/**
 * 流程图节点状态的颜色。
 */
public class FlowStatusColorUtil {

	/**
	 * Each row is key, label, colour, and the row order is the order getProcessStatusColorList
	 * returns.
	 */
	private static final String[][] COLORS = { { "pending", "待审批", "#FF0000" }, { "start", "发起", "#1E90FF" }, { "agree", "同意", "#00B050" },
			{ "oppose", "反对", "#0000FF" }, { "abandon", "弃权", "#8A2BE2" }, { "reject", "驳回", "#FF8C00" }, { "rejectToStart", "驳回发起人", "#FF8C00" },
			{ "rejectToPrevious", "驳回上一步", "#FF8C00" }, { "revoke", "撤回", "#DAA520" }, { "skip", "跳过", "#808080" },
			{ "manualend", "人工终止", "#333333" } };

	public static List<BpmProcessStatusColor> getProcessStatusColorList() {
		List<BpmProcessStatusColor> list = new ArrayList<BpmProcessStatusColor>();
		for (String[] color : COLORS) {
			list.add(new BpmProcessStatusColor(color[0], color[1], color[2]));
		}
		return list;
	}

	/** 状态的颜色，未知状态为黑色。 */
	public static String getColor(String status) {
		// Linear scan with an exact, case-sensitive key match; for example "agree" gives #00B050
		// while "Agree" falls through to the default.
		for (String[] color : COLORS) {
			if (color[0].equals(status)) {
				return color[2];
			}
		}
		return "#000000";
	}
}
