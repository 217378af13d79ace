/*
 * Generic JDBC repository driven by naming: the subclass's type arguments fix the Po and domain
 * classes, the table name comes from the Po class name, and column lists come from the table's
 * metadata, so inserts and updates bind each column to the Po property named by
 * PoRowMapper.property. Query methods wrap a base SQL in a subquery and let a QueryFilter add
 * conditions, ordering and paging. Two per-thread flags on each repository instance let callers
 * mark the current thread.
 */
package com.lc.ibps.base.framework.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.core.GenericTypeResolver;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.JdbcUtils;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

/**
 * 仓库基类：表名由实体类名得出（BpmAgentDefPo → BPM_AGENT_DEF），列名由属性名得出，
 * 所以一个实体只需它的 Po、表与调用方要的查询。
 */
public abstract class AbstractRepository<P extends AbstractPo, D extends AbstractDomain<P>> {

	@Resource
	protected JdbcTemplate jdbcTemplate;

	protected final Class<P> poClass;
	private final Class<D> domainClass;
	protected final String table;
	/**
	 * Upper-cased column names in table order, loaded on the first insert or update and then
	 * reused; volatile so other threads see the cached list.
	 */
	private volatile List<String> columns;
	/**
	 * Each thread sees only the values it set itself, so callers remove them once done to keep
	 * them from reaching later work on a pooled thread.
	 */
	private final ThreadLocal<Boolean> skipInternal = new ThreadLocal<Boolean>();
	private final ThreadLocal<Boolean> buildInternal = new ThreadLocal<Boolean>();

	@SuppressWarnings("unchecked")
	protected AbstractRepository() {
		// Needs a concrete subclass that binds both type arguments, e.g. FooRepository extends
		// AbstractRepository<FooPo, Foo>, or construction fails.
		Class<?>[] types = GenericTypeResolver.resolveTypeArguments(getClass(), AbstractRepository.class);
		poClass = (Class<P>) types[0];
		domainClass = (Class<D>) types[1];
		// Strips a trailing Po and inserts underscores at lower-to-upper boundaries:
		// BpmAgentDefPo, BpmAgentDef, Bpm_Agent_Def, BPM_AGENT_DEF; runs of capitals are not
		// split.
		table = poClass.getSimpleName().replaceAll("Po$", "").replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase();
	}

	public D newInstance() {
		return newInstance(null);
	}

	public D newInstance(P po) {
		// The domain class needs a no-argument constructor; po may be null, as newInstance()
		// passes.
		D domain = BeanUtils.instantiateClass(domainClass);
		domain.init(this, po);
		return domain;
	}

	public P get(String id) {
		// A null or empty id returns null without querying; otherwise the first row whose ID_
		// matches, or null.
		return StringUtil.isEmpty(id) ? null : findOne("ID_ = ?", id);
	}

	public List<P> findAll() {
		return findBy("1 = 1");
	}

	public List<P> query(QueryFilter queryFilter) {
		return query("SELECT * FROM " + table, queryFilter);
	}

	/** sql 的结果再经过滤器的条件、排序与分页；有分页时返回 PageList。 */
	protected <T> List<T> query(String sql, QueryFilter queryFilter, Class<T> type, Object... args) {
		List<Object> params = new ArrayList<Object>(Arrays.asList(args));
		// The base SQL becomes derived table T_, so filter columns name its output columns; bind
		// values go in the order base args, filter values, then limit and offset.
		String where = " FROM (" + sql + ") T_ WHERE 1 = 1" + queryFilter.getWhereSql(params);
		String select = "SELECT T_.*" + where + queryFilter.getOrderBySql();
		DefaultPage page = queryFilter.getPage();
		if (page == null) {
			return jdbcTemplate.query(select, new PoRowMapper<T>(type), params.toArray());
		}
		// The total is a separate count over the same filtered rows, read before the page itself.
		Integer total = jdbcTemplate.queryForObject("SELECT COUNT(*)" + where, Integer.class, params.toArray());
		params.add(page.getLimit());
		params.add(page.getOffset());
		// E.g. pageNo 3 and limit 20 add LIMIT 20 OFFSET 40.
		List<T> list = jdbcTemplate.query(select + " LIMIT ? OFFSET ?", new PoRowMapper<T>(type), params.toArray());
		return new PageList<T>(list, page.getPageNo(), page.getLimit(), total);
	}

	protected List<P> query(String sql, QueryFilter queryFilter, Object... args) {
		return query(sql, queryFilter, poClass, args);
	}

	/** 满足条件的行数（不分页）。 */
	protected Integer count(String sql, QueryFilter queryFilter, Object... args) {
		List<Object> params = new ArrayList<Object>(Arrays.asList(args));
		// Same derived table and conditions as query, without sorting or paging.
		String where = " FROM (" + sql + ") T_ WHERE 1 = 1" + queryFilter.getWhereSql(params);
		return jdbcTemplate.queryForObject("SELECT COUNT(*)" + where, Integer.class, params.toArray());
	}

	protected List<P> findBy(String where, Object... args) {
		// where is inserted as SQL text, so values are passed only through args.
		return jdbcTemplate.query("SELECT * FROM " + table + " WHERE " + where, new PoRowMapper<P>(poClass), args);
	}

	protected P findOne(String where, Object... args) {
		List<P> list = findBy(where, args);
		return list.isEmpty() ? null : list.get(0);
	}

	/** 按一列取行，如子表按父 id：findByKey("AGENT_ID_", agentId)。 */
	public List<P> findByKey(String column, Object value) {
		return findBy(column + " = ?", value);
	}

	public void deleteByKey(String column, Object value) {
		jdbcTemplate.update("DELETE FROM " + table + " WHERE " + column + " = ?", value);
	}

	/** UPDATE 表 SET column = value WHERE keyColumn IN (keys) */
	public void updateByKeys(String column, Object value, String keyColumn, List<String> keys) {
		// An empty key list issues no statement, avoiding an empty IN list.
		if (keys.isEmpty()) {
			return;
		}
		List<Object> args = new ArrayList<Object>();
		args.add(value);
		args.addAll(keys);
		// One placeholder per key, e.g. three keys give IN (?, ?, ?), bound after the new value.
		jdbcTemplate.update("UPDATE " + table + " SET " + column + " = ? WHERE " + keyColumn + " IN (" + String.join(", ", java.util.Collections.nCopies(keys.size(), "?")) + ")", args.toArray());
	}

	public void create(P po) {
		// Every table column is inserted, including ID_, which is bound from the Po's id that save
		// fills in beforehand.
		List<String> cols = getColumns();
		StringBuilder marks = new StringBuilder();
		List<Object> args = new ArrayList<Object>();
		BeanWrapper bean = PropertyAccessorFactory.forBeanPropertyAccess(po);
		for (String col : cols) {
			marks.append(marks.length() == 0 ? "?" : ", ?");
			args.add(value(bean, col));
		}
		jdbcTemplate.update("INSERT INTO " + table + " (" + String.join(", ", cols) + ") VALUES (" + marks + ")", args.toArray());
	}

	public void update(P po) {
		StringBuilder sets = new StringBuilder();
		List<Object> args = new ArrayList<Object>();
		BeanWrapper bean = PropertyAccessorFactory.forBeanPropertyAccess(po);
		for (String col : getColumns()) {
			// ID_ is left out of SET and bound last for the WHERE clause, keeping arguments
			// aligned with placeholders.
			if (!"ID_".equals(col)) {
				sets.append(sets.length() == 0 ? "" : ", ").append(col).append(" = ?");
				args.add(value(bean, col));
			}
		}
		args.add(po.getId());
		jdbcTemplate.update("UPDATE " + table + " SET " + sets + " WHERE ID_ = ?", args.toArray());
	}

	public void delete(String id) {
		jdbcTemplate.update("DELETE FROM " + table + " WHERE ID_ = ?", id);
	}

	private Object value(BeanWrapper bean, String col) {
		String property = PoRowMapper.property(col);
		// A column with no readable property is written as null.
		return bean.isReadableProperty(property) ? bean.getPropertyValue(property) : null;
	}

	private List<String> getColumns() {
		if (columns == null) {
			// A query matching no rows still returns metadata, giving the column names without
			// reading data; concurrent first calls may both run it and get the same list.
			columns = jdbcTemplate.query("SELECT * FROM " + table + " WHERE 1 = 0", rs -> {
				List<String> names = new ArrayList<String>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					names.add(JdbcUtils.lookupColumnName(rs.getMetaData(), i).toUpperCase());
				}
				return names;
			});
		}
		return columns;
	}

	public void setSkipInternal() {
		skipInternal.set(true);
	}

	public void removeSkipInternal() {
		skipInternal.remove();
	}

	public void setBuildInternal() {
		buildInternal.set(true);
	}

	public void removeBuildInternal() {
		buildInternal.remove();
	}

	protected boolean isBuildInternal() {
		// True only if setBuildInternal ran on this thread and removeBuildInternal has not run
		// since.
		return Boolean.TRUE.equals(buildInternal.get());
	}
}
