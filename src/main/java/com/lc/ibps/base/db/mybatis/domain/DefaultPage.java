/*
 * Immutable page request whose row offset is derived from page number and size.
 */
package com.lc.ibps.base.db.mybatis.domain;

/**
 * 分页：页码从 1 开始。
 */
public class DefaultPage {

	private final int pageNo;
	private final int limit;

	public DefaultPage(int pageNo, int limit) {
		// Page numbers below 1 become 1, so the offset is never negative for a non-negative limit.
		this.pageNo = Math.max(pageNo, 1);
		this.limit = limit;
	}

	public int getPageNo() {
		return pageNo;
	}

	public int getLimit() {
		return limit;
	}

	public int getOffset() {
		// E.g. pageNo 3 with limit 20 gives offset 40.
		return (pageNo - 1) * limit;
	}
}
