/*
 * Picks the buttons for a node and filters them by task state. Configured buttons win over the
 * node type's defaults. filterButtons then removes those the current lock and suspension state do
 * not allow, and authDefFilterButton drops custom buttons with no matching trigger flow.
 */
package com.lc.ibps.bpmn.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.bpmn.api.model.node.Button;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.helper.BpmButtonConfig;
import com.lc.ibps.bpmn.model.define.DefaultBpmNodeDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTrigerFlowRepository;

/**
 * 节点上的按钮：设置了的用设置，否则用该类节点的默认按钮；再按任务的状态过滤。
 */
public class BpmButtonUtil {

	/** 任务挂起或被他人锁定时仍可用的按钮。 */
	private static final List<String> VIEW = Arrays.asList("flowImage", "approvalHistory");

	/**
	 * Returns a copy of the configured list, so later filtering never changes the cached node. A
	 * null node gives an empty list, and a node with no configured buttons gets its type's
	 * defaults. The node must be a DefaultBpmNodeDefine for the cast.
	 */
	public static List<Button> getButtons(IBpmNodeDefine node) {
		if (node == null) {
			return new ArrayList<Button>();
		}
		List<Button> buttons = ((DefaultBpmNodeDefine) node).getButtons();
		return buttons != null ? new ArrayList<Button>(buttons) : BpmButtonConfig.getButtons(node.getType(), true);
	}

	public static List<Button> getButtons(IBpmNodeDefine node, BpmTaskPo task, DataObjectModel dataObject, String userId, List<String> groupIds) {
		return getButtons(node);
	}

	public static List<Button> getButtons(IBpmNodeDefine node, BpmTaskPo task, String userId, List<String> groupIds) {
		return getButtons(node);
	}

	/**
	 * 按任务状态过滤：isHiddenDelegate 时没有转办；挂起（suspendState 为 2）时只能查看；
	 * 没有锁定时没有解锁，自己锁定的没有锁定，他人锁定的只能查看（超级管理员还可解锁）。
	 */
	public static List<Button> filterButtons(List<Button> buttons, Map<String, Object> params) {
		// params is read for userId, lockUser, isSuper, suspendState and isHiddenDelegate; the
		// list is changed in place and also returned.
		String userId = (String) params.get("userId");
		Object lockUser = params.get("lockUser");
		boolean isSuper = Boolean.TRUE.equals(params.get("isSuper"));
		// String.valueOf lets a numeric 2 and the string "2" both count as suspended.
		boolean suspended = "2".equals(String.valueOf(params.get("suspendState")));
		boolean lockedByOther = lockUser != null && !lockUser.equals(userId);
		// Example: when another user holds the lock and the caller is not super, only the view
		// buttons remain. When locked by the caller, lock is removed and unlock kept. When
		// unlocked, unlock is removed and lock kept.
		buttons.removeIf(button -> {
			String alias = button.getAlias();
			if (VIEW.contains(alias)) {
				return false;
			}
			// Because && binds tighter than ||, suspension removes every non-view button while the
			// hidden-delegate flag removes only shift.
			if (suspended || "shift".equals(alias) && Boolean.TRUE.equals(params.get("isHiddenDelegate"))) {
				return true;
			}
			if ("unlock".equals(alias)) {
				return lockUser == null || lockedByOther && !isSuper;
			}
			return lockedByOther || "lock".equals(alias) && lockUser != null;
		});
		return buttons;
	}

	/** 自定义按钮（别名以 custom 开头）只在任务所在节点配置了该动作的触发流程时保留。 */
	public static void authDefFilterButton(List<Button> buttons, BpmTaskPo task) {
		// The repository is looked up per custom button; a custom alias stays only if some trigger
		// flow at the task's definition and node has exactly that action.
		buttons.removeIf(button -> button.getAlias().startsWith("custom")
				&& AppUtil.getBean(BpmTrigerFlowRepository.class)
						.findByDefIdAndNodeId(task.getProcDefId(), task.getNodeId()).stream().noneMatch(flow -> button.getAlias().equals(flow.getAction())));
	}
}
