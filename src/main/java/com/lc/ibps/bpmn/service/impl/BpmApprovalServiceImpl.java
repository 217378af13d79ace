/*
 * Reads approval records from BPM_APPROVE with JdbcTemplate, always ordered by creation time then
 * id, and fills in display names. find is the shared query path; each caller chooses the condition
 * (instance and node, instance, batch, or child instances called from a node) and wraps or
 * post-processes the rows. setAuditorInfo resolves auditor and employee executor names through
 * PartyUtil and writes the executor list back as JSON.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.framework.repository.PoRowMapper;
import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;
import com.lc.ibps.bpmn.api.model.vo.QualifiedExecutor;
import com.lc.ibps.bpmn.api.service.BpmApprovalService;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovePo;
import com.lc.ibps.bpmn.utils.PartyUtil;

@Service
public class BpmApprovalServiceImpl implements BpmApprovalService {

	/**
	 * ID_ breaks ties between records created at the same time, so the order is repeatable.
	 */
	private static final String ORDER = " ORDER BY CREATE_TIME_, ID_";

	@Resource
	private JdbcTemplate jdbcTemplate;

	private List<IBpmTaskApproval> find(String where, Object... args) {
		// Copies into a mutable ArrayList so callers such as findApprovalHisIgnoreFirstSkip can
		// remove entries.
		return new ArrayList<IBpmTaskApproval>(jdbcTemplate.query("SELECT * FROM BPM_APPROVE WHERE " + where + ORDER, new PoRowMapper<BpmApprovePo>(BpmApprovePo.class), args));
	}

	@Override
	public Map<String, Object> getNodeApprovalMap(String instId, String nodeId) {
		Map<String, Object> map = new HashMap<String, Object>();
		// The list goes under 'data', the key setApprovalerName reads back.
		map.put("data", find("PROC_INST_ID_ = ? AND TASK_KEY_ = ?", instId, nodeId));
		return map;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map<String, Object> setApprovalerName(Map<String, Object> approvalMap) {
		// Names are filled in place; the map's 'data' entry must be a list of IBpmTaskApproval.
		setAuditorInfo((List<IBpmTaskApproval>) approvalMap.get("data"), true);
		return approvalMap;
	}

	@Override
	public List<IBpmTaskApproval> findApprovalHisIgnoreFirstSkip(String instId, String userId) {
		List<IBpmTaskApproval> list = find("PROC_INST_ID_ = ?", instId);
		// The second record's task key is taken as the first node; with fewer than two records
		// firstNode is null and nothing is removed. Example: start, skip on userTask1, agree on
		// userTask2 removes only the skip on userTask1.
		String firstNode = list.size() > 1 ? list.get(1).getTaskKey() : null;
		list.removeIf(approval -> "skip".equals(approval.getStatus()) && approval.getTaskKey().equals(firstNode));
		return list;
	}

	@Override
	public List<IBpmTaskApproval> setAuditorInfo(List<IBpmTaskApproval> approvals, boolean withExecutors) {
		for (IBpmTaskApproval approval : approvals) {
			if (approval.getAuditor() != null) {
				approval.setAuditorName(PartyUtil.getFullname(approval.getAuditor()));
			}
			List<QualifiedExecutor> executors = approval.getQualifiedExecutor();
			// Executors are processed only when withExecutors is true and the record has a list.
			// The updated list is then written back to the record as JSON, which requires the
			// record to be a BpmApprovePo.
			if (withExecutors && executors != null) {
				for (QualifiedExecutor executor : executors) {
					// Only employee executors get a resolved name; other types keep theirs.
					if ("employee".equals(executor.getType())) {
						executor.setExecutorName(PartyUtil.getFullname(executor.getExecutor()));
					}
				}
				((BpmApprovePo) approval).setExecutors(JacksonUtil.toJsonString(executors));
			}
		}
		return approvals;
	}

	@Override
	public List<IBpmTaskApproval> findSignApprovalHis(String batch) {
		// All records sharing the batch value, in creation order.
		return find("BATCH_ = ?", batch);
	}

	@Override
	public List<List<IBpmTaskApproval>> findCallSubApprovalHis(String procInstId, String nodeId) {
		// LinkedHashMap keeps the child instances in query order, one approval list each.
		Map<String, List<IBpmTaskApproval>> subs = new LinkedHashMap<String, List<IBpmTaskApproval>>();
		// A child instance has procInstId as its parent, and its engine instance was called from
		// activity nodeId according to ACT_HI_ACTINST.
		String called = " AND BPMN_INST_ID_ IN (SELECT CALL_PROC_INST_ID_ FROM ACT_HI_ACTINST WHERE ACT_ID_ = ?)";
		// Both tables are searched because a child may be running or finished. UNION drops
		// duplicate ids. The four arguments follow the placeholder order: parent, node, parent,
		// node.
		for (String subId : jdbcTemplate.queryForList("SELECT ID_ FROM BPM_INST WHERE PARENT_INST_ID_ = ?" + called + " UNION SELECT ID_ FROM BPM_INST_HIS WHERE PARENT_INST_ID_ = ?" + called,
				String.class, procInstId, nodeId, procInstId, nodeId)) {
			subs.put(subId, find("PROC_INST_ID_ = ?", subId));
		}
		return new ArrayList<List<IBpmTaskApproval>>(subs.values());
	}
}
