/*
 * Collects column conditions, plain parameters, sort fields and an optional page for one query.
 * Implementations turn the column conditions into a parameterized WHERE fragment and the sorts
 * into an ORDER BY fragment. Bind values are appended to the caller's list in the same order as
 * their placeholders.
 */
package com.lc.ibps.api.base.query;

import java.util.List;
import java.util.Map;

import com.lc.ibps.base.db.mybatis.domain.DefaultPage;

/**
 * 查询过滤器：列条件、普通参数、排序与分页。
 */
public interface QueryFilter {

	void addFilter(String field, Object value, QueryOP op);

	void addParamsFilter(String key, Object value);

	/** 去掉该列的条件（参数中的值保留）。 */
	void removeFilter(String field);

	Map<String, Object> getParams();

	List<FieldSort> getFieldSortList();

	void setFieldSortList(List<FieldSort> fieldSortList);

	DefaultPage getPage();

	/** 条件语句（以 " AND " 开头，无条件时为空串），参数依次加入 args。 */
	String getWhereSql(List<Object> args);

	/** 排序语句（以 " ORDER BY " 开头，无排序时为空串）。 */
	String getOrderBySql();
}
