/*
 * Stores column conditions as [column, value, operator] triples, plain parameters in an
 * insertion-ordered map, sort fields and an optional page. getWhereSql turns the conditions into
 * placeholder SQL and appends the bind values to the caller's list in placeholder order, and
 * getOrderBySql renders the sorts; AbstractRepository.query wraps both around a subquery. Column
 * names from conditions and sorts must match a simple identifier pattern, otherwise BaseException
 * is thrown.
 */
package com.lc.ibps.base.db.mybatis.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.lc.ibps.api.base.query.FieldSort;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.exception.BaseException;

/**
 * 查询过滤器实现：列条件转为带参数的 SQL 条件，列名与参数一样在 getParams() 中可见。
 */
public class DefaultQueryFilter implements QueryFilter {

	/**
	 * Letters, digits, underscores and dots, not starting with a digit; e.g. T_.NAME_ passes while
	 * NAME_ DESC does not.
	 */
	private static final Pattern COLUMN = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");

	private final List<Object[]> filters = new ArrayList<Object[]>();
	private final Map<String, Object> params = new LinkedHashMap<String, Object>();
	private List<FieldSort> fieldSortList = new ArrayList<FieldSort>();
	private final DefaultPage page;

	public DefaultQueryFilter(DefaultPage page) {
		this.page = page;
	}

	@Override
	public void addFilter(String field, Object value, QueryOP op) {
		filters.add(new Object[] { column(field), value, op });
		// The value is also stored under the column name, so a second condition on the same column
		// replaces the parameter while both conditions stay in the list.
		params.put(field, value);
	}

	@Override
	public void addParamsFilter(String key, Object value) {
		params.put(key, value);
	}

	@Override
	public void removeFilter(String field) {
		// Removes every condition on that column.
		filters.removeIf(filter -> filter[0].equals(field));
	}

	@Override
	public Map<String, Object> getParams() {
		return params;
	}

	@Override
	public List<FieldSort> getFieldSortList() {
		return fieldSortList;
	}

	@Override
	public void setFieldSortList(List<FieldSort> fieldSortList) {
		this.fieldSortList = fieldSortList;
	}

	@Override
	public DefaultPage getPage() {
		return page;
	}

	@Override
	public String getWhereSql(List<Object> args) {
		StringBuilder sql = new StringBuilder();
		for (Object[] filter : filters) {
			String field = (String) filter[0];
			if (filter[2] == QueryOP.EQUAL) {
				sql.append(" AND ").append(field).append(" = ?");
				args.add(filter[1]);
				continue;
			}
			// IN and NOTIN accept an array, a collection, or any other value split on commas, e.g.
			// "a,b" yields two placeholders.
			List<Object> values = values(filter[1]);
			if (values.isEmpty()) {
				// An empty array or collection makes IN match nothing and makes NOTIN add no
				// condition.
				sql.append(filter[2] == QueryOP.IN ? " AND 1 = 0" : "");
				continue;
			}
			sql.append(" AND ").append(field).append(filter[2] == QueryOP.IN ? " IN (" : " NOT IN (");
			for (int i = 0; i < values.size(); i++) {
				sql.append(i == 0 ? "?" : ", ?");
			}
			sql.append(")");
			args.addAll(values);
		}
		return sql.toString();
	}

	@Override
	public String getOrderBySql() {
		StringBuilder sql = new StringBuilder();
		if (fieldSortList != null) {
			for (FieldSort sort : fieldSortList) {
				sql.append(sql.length() == 0 ? " ORDER BY " : ", ").append(column(sort.getField())).append(" ").append(sort.getDirection());
			}
		}
		return sql.toString();
	}

	private static List<Object> values(Object value) {
		if (value instanceof Object[]) {
			return new ArrayList<Object>(Arrays.asList((Object[]) value));
		}
		if (value instanceof Collection) {
			return new ArrayList<Object>((Collection<?>) value);
		}
		// A null value becomes the single string "null".
		return new ArrayList<Object>(Arrays.asList(String.valueOf(value).split(",")));
	}

	private static String column(String field) {
		if (field == null || !COLUMN.matcher(field).matches()) {
			throw new BaseException("非法的查询字段：" + field);
		}
		return field;
	}
}
