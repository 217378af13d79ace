/*
 * An ArrayList that also carries the page number, page size and total row count of the query it
 * came from; the no-argument form defaults to page 1 with zero size and total.
 */
package com.lc.ibps.base.framework.page;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 带分页信息的列表。
 */
public class PageList<T> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

	private int pageNo = 1;
	private int limit;
	private int totalCount;

	public PageList() {
	}

	public PageList(Collection<? extends T> list, int pageNo, int limit, int totalCount) {
		super(list);
		this.pageNo = pageNo;
		this.limit = limit;
		this.totalCount = totalCount;
	}

	public int getPageNo() {
		return pageNo;
	}

	public int getLimit() {
		return limit;
	}

	public int getTotalCount() {
		return totalCount;
	}
}
