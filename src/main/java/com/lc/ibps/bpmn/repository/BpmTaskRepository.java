/*
 * Builds task-list SQL from one core fragment, userSql, which selects from the task table aliased
 * T and appends bound values to a caller-supplied args list in placeholder order. Callers then
 * append further conditions (task type, change status, shift changes) and their values to the same
 * list. SQL text and args must therefore always be extended together and in the same sequence.
 * Each list method has a count twin that builds identical SQL into a fresh list. Lock checks and
 * candidate-name filling read single tasks and the assignment repository.
 */
package com.lc.ibps.bpmn.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Repository;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.domain.BpmTask;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskAssignPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.utils.PartyUtil;

/**
 * 待办任务。一个任务是某用户的：他是处理人，或没有处理人时他是候选人——直接的，或经他所在的组织实体
 * （groups：实体类型 → 逗号分隔的实体 id）。
 */
@Repository
public class BpmTaskRepository extends AbstractRepository<BpmTaskPo, BpmTask> {

	/**
	 * Supplies the candidate rows that buildInternal turns into names.
	 */
	@Resource
	private BpmTaskAssignRepository bpmTaskAssignRepository;

	public BpmTaskPo getTaskId(String taskId) {
		return findOne("TASK_ID_ = ?", taskId);
	}

	/** 超级管理员看到全部任务，其他用户看到自己的；参数 tcStatus 只留有该状态变更（转办）的任务。 */
	public List<BpmTaskPo> query(QueryFilter queryFilter, String userId, boolean isSuper) {
		List<Object> args = new ArrayList<Object>();
		// Super administrators get an unfiltered base ending in WHERE 1 = 1 so later AND clauses
		// still attach; others get userSql with their groups from PartyUtil.
		String sql = isSuper ? "SELECT * FROM " + table + " T WHERE 1 = 1" : userSql(userId, PartyUtil.getGroupMap(userId), args);
		Object tcStatus = queryFilter.getParams().get("tcStatus");
		// Appended after userSql, so its value follows userSql's values in args, matching
		// placeholder order.
		if (tcStatus != null) {
			sql += " AND EXISTS (SELECT 1 FROM BPM_TASK_CHANGE C WHERE C.TASK_ID_ = T.ID_ AND C.STATUS_ = ?)";
			args.add(tcStatus);
		}
		return query(sql, queryFilter, args.toArray());
	}

	/** 用户的任务（参数 taskType 不为空时只要该类型的）。 */
	public List<BpmTaskPo> queryByUser(String userId, Map<String, String> groups, QueryFilter queryFilter) {
		List<Object> args = new ArrayList<Object>();
		// userSql must run before typed because both append to args, and the task-type value
		// belongs after the user placeholders.
		return query(typed(userSql(userId, groups, args), queryFilter, args), queryFilter, args.toArray());
	}

	public Integer queryByUserCount(String userId, Map<String, String> groups, QueryFilter queryFilter) {
		List<Object> args = new ArrayList<Object>();
		return count(typed(userSql(userId, groups, args), queryFilter, args), queryFilter, args.toArray());
	}

	/** 参数 assignee 的用户作为处理人或直接候选人的任务。 */
	public List<BpmTaskPo> queryByUser(QueryFilter queryFilter) {
		// A null groups map limits matching to the assignee and direct employee candidates.
		return queryByUser((String) queryFilter.getParams().get("assignee"), null, queryFilter);
	}

	public Integer queryByUserCount(QueryFilter queryFilter) {
		return queryByUserCount((String) queryFilter.getParams().get("assignee"), null, queryFilter);
	}

	/** 只经参数 groupMap 中的组织实体（而不是直接）分给用户的、还没有处理人的任务。 */
	public List<BpmTaskPo> queryByGroup(QueryFilter queryFilter) {
		List<Object> args = new ArrayList<Object>();
		return query(groupSql(queryFilter, args), queryFilter, args.toArray());
	}

	public Integer queryByGroupCount(QueryFilter queryFilter) {
		List<Object> args = new ArrayList<Object>();
		return count(groupSql(queryFilter, args), queryFilter, args.toArray());
	}

	@SuppressWarnings("unchecked")
	private String groupSql(QueryFilter queryFilter, List<Object> args) {
		Map<String, String> groups = (Map<String, String>) queryFilter.getParams().get("groupMap");
		// An empty user id is bound to both direct placeholders, leaving the group clauses to
		// select the candidate tasks.
		String sql = userSql("", groups == null ? Collections.<String, String>emptyMap() : groups, args);
		// With no groups the query gets AND 1 = 0 and returns nothing rather than falling back to
		// direct matches. Example: groupMap {org: "o1,o2"} keeps it open; {} or null closes it. A
		// non-empty map whose values all split to nothing passes this check while adding no group
		// clause.
		return groups == null || groups.isEmpty() ? sql + " AND 1 = 0" : sql;
	}

	/** 转到（转办、代理）参数 assignee 的用户的任务：任务类型为参数 taskType，有该用户为候选人、类型为参数 changeType 的进行中的变更。 */
	public List<BpmTaskPo> queryByShift(QueryFilter queryFilter) {
		List<Object> args = new ArrayList<Object>();
		return query(shiftSql(queryFilter, args), queryFilter, args.toArray());
	}

	public Integer queryByShiftCount(QueryFilter queryFilter) {
		List<Object> args = new ArrayList<Object>();
		return count(shiftSql(queryFilter, args), queryFilter, args.toArray());
	}

	private String shiftSql(QueryFilter queryFilter, List<Object> args) {
		Object assignee = queryFilter.getParams().get("assignee");
		// The shift user must be the task's user (userSql without groups) and also a candidate of
		// a running change of the requested type.
		String sql = userSql((String) assignee, null, args) + " AND EXISTS (SELECT 1 FROM BPM_TASK_CHANGE C JOIN BPM_TASK_CHANGE_ASSIGN CA ON CA.TASK_CHANGE_ID_ = C.ID_"
				+ " WHERE C.TASK_ID_ = T.ID_ AND C.STATUS_ = 'running' AND C.CHANGE_TYPE_ = ? AND CA.EXECUTOR_ = ?)";
		// Values follow the two new placeholders in order: change type, then executor.
		args.add(queryFilter.getParams().get("changeType"));
		args.add(assignee);
		// typed runs last so any task-type value lands after the change values.
		return typed(sql, queryFilter, args);
	}

	private static String typed(String sql, QueryFilter queryFilter, List<Object> args) {
		Object taskType = queryFilter.getParams().get("taskType");
		// Both null and the empty string mean no type filter.
		if (taskType == null || "".equals(taskType)) {
			return sql;
		}
		// The value is appended before the SQL holding its placeholder is returned, keeping args
		// aligned.
		args.add(taskType);
		return sql + " AND T.TASK_TYPE_ = ?";
	}

	/** 用户的任务；groups 为 null 时只按处理人与直接候选人。 */
	protected String userSql(String userId, Map<String, String> groups, List<Object> args) {
		// The first placeholder tests the assignee; the second opens the candidate subquery with
		// direct employee assignments. Three parentheses stay open for group clauses and are
		// closed at the end.
		StringBuilder sql = new StringBuilder("SELECT T.* FROM " + table + " T WHERE (T.ASSIGNEE_ID_ = ? OR (T.ASSIGNEE_ID_ IS NULL AND T.ID_ IN"
				+ " (SELECT A.TASK_ID_ FROM BPM_TASK_ASSIGN A WHERE (A.TYPE_ = 'employee' AND A.EXECUTOR_ = ?)");
		args.add(userId);
		args.add(userId);
		if (groups != null) {
			for (Map.Entry<String, String> group : groups.entrySet()) {
				String[] ids = StringUtil.split(group.getValue(), ",");
				// Entries with no ids add nothing, which avoids an empty IN list.
				if (ids.length > 0) {
					// One OR clause per group type, with one placeholder per id. Example: {org:
					// "o1,o2"} appends OR (A.TYPE_ = ? AND A.EXECUTOR_ IN (?, ?)), and args gain
					// org, o1, o2.
					sql.append(" OR (A.TYPE_ = ? AND A.EXECUTOR_ IN (").append(String.join(", ", Collections.nCopies(ids.length, "?"))).append("))");
					args.add(group.getKey());
					args.addAll(Arrays.asList(ids));
				}
			}
		}
		// Closes the IN subquery, the unassigned-task group and the outer WHERE group.
		return sql.append(")))").toString();
	}

	/** 任务是否为该用户的。 */
	public boolean isCandidate(String taskId, String userId, Map<String, String> groups) {
		List<Object> args = new ArrayList<Object>();
		// Wraps userSql as a derived table and filters it by task id, so the candidate rules are
		// the same ones the list queries use.
		String sql = "SELECT COUNT(*) FROM (" + userSql(userId, groups, args) + ") U WHERE U.ID_ = ?";
		// taskId goes after userSql's values to match the final placeholder.
		args.add(taskId);
		return jdbcTemplate.queryForObject(sql, Integer.class, args.toArray()) > 0;
	}

	/** 锁定任务的用户，没有时为空串。 */
	public String isLock(String taskId) {
		BpmTaskPo task = get(taskId);
		// A missing task and an unlocked task both give the empty string.
		return task == null || task.getLockUser() == null ? "" : task.getLockUser();
	}

	/** 被其他用户锁定时为锁定的用户，否则为空串。 */
	public String isLockByUserId(String taskId, String userId) {
		String lockUser = isLock(taskId);
		// An unlocked task, or one locked by this same user, gives the empty string; only another
		// user's lock is returned.
		return lockUser.equals(userId) ? "" : lockUser;
	}

	/** 打开 buildInternal 开关时，填充列表显示的候选人姓名。 */
	public void buildInternal(List<BpmTaskPo> list) {
		// When the inherited isBuildInternal switch is off, the list is left as it is.
		if (!isBuildInternal()) {
			return;
		}
		for (BpmTaskPo task : list) {
			List<String> names = new ArrayList<String>();
			for (BpmTaskAssignPo assign : bpmTaskAssignRepository.getByTask(task.getId())) {
				// Falls back to the raw executor id when no name is stored. Example: executor u1
				// named 'N1' and unnamed g1 give 'N1,g1'.
				names.add(assign.getExecutorName() == null ? assign.getExecutor() : assign.getExecutorName());
			}
			task.setExecutorNames(String.join(",", names));
		}
	}
}
