/*
 * Reads task changes by id with their candidate rows, or by task and status, and counts changes
 * under a QueryFilter.
 */
package com.lc.ibps.bpmn.repository;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Repository;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.domain.BpmTaskChange;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskChangePo;

@Repository
public class BpmTaskChangeRepository extends AbstractRepository<BpmTaskChangePo, BpmTaskChange> {

	@Resource
	private BpmTaskChangeAssignRepository bpmTaskChangeAssignRepository;

	public Integer queryCount(QueryFilter queryFilter) {
		// Counts over the whole table, with the filter's conditions applied by the inherited
		// count.
		return count("SELECT * FROM " + table, queryFilter);
	}

	/** 变更与它的候选人。 */
	public BpmTaskChangePo loadCascade(String id) {
		BpmTaskChangePo po = get(id);
		if (po != null) {
			// Candidates are attached only when the change exists; an unknown id returns null.
			po.setChangeAssigns(bpmTaskChangeAssignRepository.findByKey("TASK_CHANGE_ID_", id));
		}
		return po;
	}

	public List<BpmTaskChangePo> findByTask(String taskId, String status) {
		return findBy("TASK_ID_ = ? AND STATUS_ = ?", taskId, status);
	}

	/** 任务某状态的变更的候选人：每人一个 Map（id、type）。 */
	public List<Map<String, String>> findUserByTask(String taskId, String status) {
		// Joins candidates to their change so a single query covers every change of the task in
		// that status. Each row becomes an immutable Map, and Map.of throws on a null EXECUTOR_ or
		// TYPE_.
		return jdbcTemplate.query("SELECT A.EXECUTOR_, A.TYPE_ FROM BPM_TASK_CHANGE_ASSIGN A JOIN " + table + " C ON C.ID_ = A.TASK_CHANGE_ID_"
				+ " WHERE C.TASK_ID_ = ? AND C.STATUS_ = ?", (rs, i) -> Map.of("id", rs.getString(1), "type", rs.getString(2)), taskId, status);
	}
}
