/*
 * Keeps the running action command per thread, so engine event code on the same thread can read
 * it. It also rebuilds an instance's latest finished action from BPM_APPROVE. A caller sets the
 * command before engine work and removes it afterwards; otherwise a pooled thread would carry it
 * into its next job.
 */
package com.lc.ibps.bpmn.api.context;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;

/**
 * 流程动作的上下文：当前线程正在执行的命令（引擎事件在同一线程中读取它的传递变量），
 * 以及实例最近一次完成的动作（取自审批记录）。
 */
public class BpmnContextUtil {

	private static final ThreadLocal<ActionCmd> CURRENT = new ThreadLocal<ActionCmd>();

	public static void setActionCmd(ActionCmd cmd) {
		CURRENT.set(cmd);
	}

	/** 当前线程的命令，没有时为 null。 */
	public static ActionCmd getActionCmd() {
		return CURRENT.get();
	}

	/**
	 * Call this in a finally block after setActionCmd, so the command does not outlive its request
	 * on a reused thread.
	 */
	public static void removeActionCmd() {
		CURRENT.remove();
	}

	/** 实例最近一次完成的动作（动作名与处理人），实例还没有动作时为 null。 */
	public static ActionCmd getActionCmd(String instId) {
		// Orders by completion time and then by id, both descending, so a tie on time still picks
		// one record. Rows without a completion time are excluded.
		List<IbpsTaskFinishCmd> last = AppUtil.getBean(JdbcTemplate.class).query("SELECT STATUS_, AUDITOR_ FROM BPM_APPROVE WHERE PROC_INST_ID_ = ?"
				+ " AND COMPLETE_TIME_ IS NOT NULL ORDER BY COMPLETE_TIME_ DESC, ID_ DESC", (rs, i) -> {
					IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
					cmd.setInstId(instId);
					cmd.setActionName(rs.getString("STATUS_"));
					cmd.setCurUser(rs.getString("AUDITOR_"));
					return cmd;
				}, instId);
		// Uses only the first row, even though all matching rows are fetched.
		return last.isEmpty() ? null : last.get(0);
	}
}
