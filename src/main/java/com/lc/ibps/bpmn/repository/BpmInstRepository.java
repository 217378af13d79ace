/*
 * Builds instance listings by combining SQL fragments: the running table BPM_INST, the finished
 * table BPM_INST_HIS, their UNION ALL, and a HANDLED filter over BPM_APPROVE. Each list method
 * hands its SQL, the QueryFilter and the user id to the inherited query or count. Its count twin
 * uses the same SQL and binding, so list and total agree. Single lookups try the running table
 * before the history table, and getTopBpmProcInst climbs parent links through the running table
 * only.
 */
package com.lc.ibps.bpmn.repository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.base.framework.repository.PoRowMapper;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.domain.BpmInst;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;

/**
 * 流程实例：运行中的在 BPM_INST，已结束的在 BPM_INST_HIS。
 */
@Repository
public class BpmInstRepository extends AbstractRepository<BpmInstPo, BpmInst> {

	/**
	 * Prefix for history-table queries; callers append their own WHERE clause, as COMPLETED and
	 * getHistoryById do.
	 */
	private static final String HIS = "SELECT * FROM BPM_INST_HIS";

	/** 非超级管理员只看到自己发起的实例。 */
	public List<BpmInstPo> query(QueryFilter queryFilter, String userId, boolean isSuper) {
		// isSuper is bound to the first placeholder as 'Y' or 'N', so a super administrator passes
		// the ? = 'Y' test on every row. Others match only rows whose CREATE_BY_ equals userId.
		// Example: isSuper=false binds ('N', userId), leaving only the second test able to
		// succeed.
		return query("SELECT * FROM " + table + " WHERE ? = 'Y' OR CREATE_BY_ = ?", queryFilter, isSuper ? "Y" : "N", userId);
	}

	/** 运行中与已结束的实例。 */
	private static final String ALL = "SELECT * FROM BPM_INST UNION ALL " + HIS;
	/** 用户处理过（完成过审批，发起之外）的实例。 */
	private static final String HANDLED = " WHERE ID_ IN (SELECT PROC_INST_ID_ FROM BPM_APPROVE WHERE AUDITOR_ = ? AND COMPLETE_TIME_ IS NOT NULL"
			+ " AND STATUS_ NOT IN ('start', 'skip'))";

	/** 我的请求：我发起的、在运行的（非草稿）实例。 */
	public List<BpmInstPo> queryRequest(String userId, QueryFilter queryFilter) {
		// userId fills REQUEST's CREATE_BY_ placeholder; drafts are excluded, and finished
		// instances live only in the history table, so neither appears.
		return query(REQUEST, queryFilter, userId);
	}

	public Integer queryRequestCount(String userId, QueryFilter queryFilter) {
		return count(REQUEST, queryFilter, userId);
	}

	/**
	 * The user's running instances other than drafts.
	 */
	private static final String REQUEST = "SELECT * FROM BPM_INST WHERE CREATE_BY_ = ? AND STATUS_ <> 'draft'";
	/**
	 * Only the user's drafts; a row with a null STATUS_ matches neither this nor REQUEST, because
	 * a comparison with NULL is not true.
	 */
	private static final String DRAFTS = "SELECT * FROM BPM_INST WHERE CREATE_BY_ = ? AND STATUS_ = 'draft'";
	/**
	 * Finished instances started by the user, read from the history table alone.
	 */
	private static final String COMPLETED = HIS + " WHERE CREATE_BY_ = ?";

	public List<BpmInstPo> queryDrafts(String userId, QueryFilter queryFilter) {
		return query(DRAFTS, queryFilter, userId);
	}

	public Integer queryDraftsCount(String userId, QueryFilter queryFilter) {
		return count(DRAFTS, queryFilter, userId);
	}

	/** 我的办结：我发起的、已结束的实例。 */
	public List<BpmInstPo> queryCompleted(String userId, QueryFilter queryFilter) {
		return query(COMPLETED, queryFilter, userId);
	}

	public int queryCompletedCount(String userId, QueryFilter queryFilter) {
		return count(COMPLETED, queryFilter, userId);
	}

	/** 可撤回的：运行中、最近一次完成的动作是我的同意、反对或弃权的实例。 */
	public List<BpmInstPo> queryRevoke(String userId, QueryFilter queryFilter) {
		// For each running instance I, the innermost subquery picks the approval record with the
		// latest COMPLETE_TIME_ (ID_ descending on ties), ignoring unfinished and 'skip' records.
		// The instance qualifies only if that record belongs to userId and has status agree,
		// oppose or abandon. Example: the user agreed and a later approver has since completed;
		// the latest record is no longer the user's, so the instance drops out.
		return query("SELECT * FROM BPM_INST I WHERE STATUS_ = 'running' AND EXISTS (SELECT 1 FROM BPM_APPROVE A WHERE A.AUDITOR_ = ?"
				+ " AND A.STATUS_ IN ('agree', 'oppose', 'abandon') AND A.ID_ = (SELECT L.ID_ FROM BPM_APPROVE L WHERE L.PROC_INST_ID_ = I.ID_"
				+ " AND L.COMPLETE_TIME_ IS NOT NULL AND L.STATUS_ <> 'skip' ORDER BY L.COMPLETE_TIME_ DESC, L.ID_ DESC LIMIT 1))", queryFilter, userId);
	}

	/** 我处理过的实例（运行中的与已结束的）。 */
	public List<BpmInstPo> queryHandled(String userId, QueryFilter queryFilter) {
		// ALL unions both tables, so handled instances are found whether running or finished.
		// HANDLED keeps those where userId has at least one completed approval other than start or
		// skip.
		return query("SELECT * FROM (" + ALL + ") H" + HANDLED, queryFilter, userId);
	}

	/** 参数 userId 的用户处理过的实例。 */
	public List<BpmInstPo> queryAllHandled(QueryFilter queryFilter) {
		// The user id comes from the filter's params; without a userId key, null is bound, and
		// AUDITOR_ = NULL matches no row.
		return queryHandled((String) queryFilter.getParams().get("userId"), queryFilter);
	}

	public int queryAllHandledCount(QueryFilter queryFilter) {
		// Same SQL as queryAllHandled builds through queryHandled, so list and count agree.
		return count("SELECT * FROM (" + ALL + ") H" + HANDLED, queryFilter, queryFilter.getParams().get("userId"));
	}

	/** 我处理过的、已结束的实例。 */
	public List<BpmInstPo> queryEndHandled(String userId, QueryFilter queryFilter) {
		// Only the history table is filtered by HANDLED here, so running instances are left out.
		return query(HIS + HANDLED, queryFilter, userId);
	}

	public int queryEndHandledCount(String userId, QueryFilter queryFilter) {
		return count(HIS + HANDLED, queryFilter, userId);
	}

	public BpmInstPo getHistoryById(String id) {
		// Looks up finished instances in BPM_INST_HIS with JdbcTemplate; null when the id is not
		// there.
		List<BpmInstPo> list = jdbcTemplate.query(HIS + " WHERE ID_ = ?", new PoRowMapper<BpmInstPo>(BpmInstPo.class), id);
		return list.isEmpty() ? null : list.get(0);
	}

	public BpmInstPo getByBpmnInstId(String bpmnInstId) {
		return findOne("BPMN_INST_ID_ = ?", bpmnInstId);
	}

	/** 这些实例中不是 userId 发起的（逗号连接）；都是时为空串。 */
	public String cannotDelete(QueryFilter queryFilter, String userId, String[] ids) {
		List<String> forbidden = new ArrayList<String>();
		for (String id : ids) {
			// Looks in the running table first and falls back to history, so both live and
			// finished instances are checked.
			BpmInstPo inst = get(id) != null ? get(id) : getHistoryById(id);
			// Ids found in neither table are ignored rather than reported; userId must be non-null
			// for the equals call.
			if (inst != null && !userId.equals(inst.getCreateBy())) {
				// Reports the subject when it has one, otherwise the raw id.
				forbidden.add(StringUtil.isEmpty(inst.getSubject()) ? id : inst.getSubject());
			}
		}
		// Example: ids a,b where only b was started by someone else and has subject 'Leave' gives
		// 'Leave'; an empty list joins to the empty string.
		return String.join(",", forbidden);
	}

	/** 业务主键（与流程 key，为空时不限）对应的实例，运行中的优先。 */
	public IBpmProcInst getByDefKeyBizKey(String defKey, String bizKey) {
		// With defKey empty only BIZ_KEY_ is filtered; otherwise PROC_DEF_KEY_ is added, and args
		// is built to match the placeholder count.
		String where = " WHERE BIZ_KEY_ = ?" + (StringUtil.isEmpty(defKey) ? "" : " AND PROC_DEF_KEY_ = ?") + " ORDER BY CREATE_TIME_ DESC";
		Object[] args = StringUtil.isEmpty(defKey) ? new Object[] { bizKey } : new Object[] { bizKey, defKey };
		// Rows from both tables are ordered by CREATE_TIME_ alone, so the newest matching instance
		// is returned, whichever table holds it.
		List<BpmInstPo> list = jdbcTemplate.query("SELECT * FROM (" + ALL + ") T_" + where,
				new PoRowMapper<BpmInstPo>(BpmInstPo.class), args);
		return list.isEmpty() ? null : list.get(0);
	}

	/** 父实例链最顶端的实例。 */
	public IBpmProcInst getTopBpmProcInst(IBpmProcInst inst) {
		// The cast requires the argument to be a BpmInstPo.
		BpmInstPo top = (BpmInstPo) inst;
		// Climbs while the parent id resolves in the running table; a parent that is missing, or
		// only in history, stops the climb at the current instance. Example: C→B→A, all running,
		// returns A.
		while (top.getParentInstId() != null && get(top.getParentInstId()) != null) {
			top = get(top.getParentInstId());
		}
		return top;
	}

	public IBpmProcInst getInfoByBizKey(String bizKey) {
		// Delegates with a null defKey, so only the business key is matched.
		return getByDefKeyBizKey(null, bizKey);
	}
}
