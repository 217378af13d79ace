package com.lc.ibps.bpmn.utils;

import java.util.List;

import com.lc.ibps.bpmn.api.model.node.Button;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.helper.BpmButtonConfig;
import com.lc.ibps.bpmn.model.define.DefaultBpmNodeDefine;

/**
 * 节点上的按钮：设置了的用设置，否则用该类节点的默认按钮。
 */
public class BpmButtonUtil {

	public static List<Button> getButtons(IBpmNodeDefine node) {
		if (node == null) {
			return new java.util.ArrayList<Button>();
		}
		List<Button> buttons = ((DefaultBpmNodeDefine) node).getButtons();
		return buttons != null ? new java.util.ArrayList<Button>(buttons) : BpmButtonConfig.getButtons(node.getType(), true);
	}
}
