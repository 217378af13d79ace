/*
 * Checks DefaultQueryFilter without a database. It covers the SQL fragments the filter renders,
 * the bind arguments it collects in order, paging offsets, and the rejection of column names that
 * are not plain identifiers.
 */
package com.lc.ibps.base.db.mybatis.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.lc.ibps.api.base.query.Direction;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.exception.BaseException;

class DefaultQueryFilterTest {

	@Test
	void filtersBecomeParameterisedConditionsAndStayVisibleAsParams() {
		DefaultQueryFilter filter = new DefaultQueryFilter(null);
		filter.addFilter("STATUS_", new String[] { "draft", "running" }, QueryOP.IN);
		filter.addFilter("DEF_KEY_", "a,b", QueryOP.NOTIN);
		filter.addFilter("is_main_", "Y", QueryOP.EQUAL);
		filter.addParamsFilter("userId", "2");
		List<Object> args = new ArrayList<Object>();
		assertEquals(" AND STATUS_ IN (?, ?) AND DEF_KEY_ NOT IN (?, ?) AND is_main_ = ?", filter.getWhereSql(args));
		assertEquals(Arrays.asList("draft", "running", "a", "b", "Y"), args);
		assertTrue(filter.getParams().containsKey("STATUS_") && filter.getParams().containsKey("userId"));
	}

	@Test
	void emptyInMatchesNothingAndSortsKeepTheirOrder() {
		DefaultQueryFilter filter = new DefaultQueryFilter(new DefaultPage(0, 10));
		filter.addFilter("ID_", new String[0], QueryOP.IN);
		filter.getFieldSortList().add(new DefaultFieldSort("NAME_", Direction.fromString("desc")));
		filter.getFieldSortList().add(new DefaultFieldSort("ID_", Direction.fromString(null)));
		assertEquals(" AND 1 = 0", filter.getWhereSql(new ArrayList<Object>()));
		assertEquals(" ORDER BY NAME_ DESC, ID_ ASC", filter.getOrderBySql());
		assertEquals(0, filter.getPage().getOffset());
	}

	@Test
	void columnNamesMustBePlainIdentifiers() {
		DefaultQueryFilter filter = new DefaultQueryFilter(null);
		assertThrows(BaseException.class, () -> filter.addFilter("Q^BIZ_KEY_^S", "x", QueryOP.EQUAL));
		filter.getFieldSortList().add(new DefaultFieldSort("NAME_; DROP TABLE X", Direction.ASC));
		assertThrows(BaseException.class, filter::getOrderBySql);
	}
}
