/*
 * Finds saved opinion phrases for a user. findByParams builds its WHERE clause and argument list
 * in step. queryIncludeNull widens a filtered query so that phrases without an action appear
 * beside those of the chosen action.
 */
package com.lc.ibps.bpmn.repository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.domain.BpmCommonStatment;
import com.lc.ibps.bpmn.persistence.entity.BpmCommonStatmentPo;

@Repository
public class BpmCommonStatmentRepository extends AbstractRepository<BpmCommonStatmentPo, BpmCommonStatment> {

	/** 某用户某动作（空为不限动作的）常用语；value、isDefault 不为空时也按它们过滤。 */
	public List<BpmCommonStatmentPo> findByParams(String action, String userId, String value, String isDefault) {
		StringBuilder where = new StringBuilder("CREATE_BY_ = ?");
		List<Object> args = new ArrayList<Object>();
		args.add(userId);
		// A null or empty action selects only phrases with no action, not every phrase.
		if (StringUtil.isEmpty(action)) {
			where.append(" AND ACTION_ IS NULL");
		} else {
			where.append(" AND ACTION_ = ?");
			args.add(action);
		}
		// Unlike action, only null skips this clause, so an empty value or isDefault still
		// filters.
		if (value != null) {
			where.append(" AND VALUE_ = ?");
			args.add(value);
		}
		if (isDefault != null) {
			where.append(" AND IS_DEFAULT_ = ?");
			args.add(isDefault);
		}
		return findBy(where + " ORDER BY CREATE_TIME_", args.toArray());
	}

	/** 参数 ACTION_ 所指动作的常用语，以及不限动作的常用语。 */
	public List<BpmCommonStatmentPo> queryIncludeNull(QueryFilter queryFilter) {
		Object action = queryFilter.getParams().get("ACTION_");
		if (action == null) {
			// Without an action parameter, the filter's own conditions apply unchanged.
			return query("SELECT * FROM " + table, queryFilter);
		}
		// 过滤器中 ACTION_ 自己的条件会丢掉不限动作的常用语
		queryFilter.removeFilter("ACTION_");
		return query("SELECT * FROM " + table + " WHERE ACTION_ = ? OR ACTION_ IS NULL", queryFilter, action);
	}
}
