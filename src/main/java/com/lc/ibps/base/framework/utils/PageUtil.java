/*
 * Cuts one page out of an in-memory list and wraps it in a PageList with the caller's total.
 */
package com.lc.ibps.base.framework.utils;

import java.util.List;

import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.framework.page.PageList;

/**
 * 内存分页。
 */
public class PageUtil {

	/** all 的第 pageNo 页（每页 limit 条），total 为总数。 */
	public static <T> List<T> buildList(List<T> all, int pageNo, int limit, int total) {
		DefaultPage page = new DefaultPage(pageNo, limit);
		int from = Math.min(page.getOffset(), all.size());
		// E.g. 45 items, pageNo 3, limit 20: from 40, to 45, five items; limit 0 returns the whole
		// list and a page past the end returns an empty one.
		int to = limit <= 0 ? all.size() : Math.min(from + limit, all.size());
		return new PageList<T>(all.subList(from, to), page.getPageNo(), limit, total);
	}
}
