/*
 * Holds one page of query results with its paging figures. Instances are filled once through the
 * constructors and only read afterwards, since neither class has setters.
 */
package com.lc.ibps.cloud.entity;

import java.util.List;

/**
 * 分页列表：当前页数据与分页信息。
 */
public class APIPageList<T> {

	private List<T> dataResult;
	private PageResult pageResult;

	public APIPageList(List<T> dataResult, PageResult pageResult) {
		this.dataResult = dataResult;
		this.pageResult = pageResult;
	}

	public List<T> getDataResult() {
		return dataResult;
	}

	public PageResult getPageResult() {
		return pageResult;
	}

	/**
	 * Paging figures that go with the data: page number, page size and the total count of matching
	 * rows across all pages.
	 */
	public static class PageResult {
		private final int page;
		private final int limit;
		private final int totalCount;

		public PageResult(int page, int limit, int totalCount) {
			this.page = page;
			this.limit = limit;
			this.totalCount = totalCount;
		}

		public int getPage() {
			return page;
		}

		public int getLimit() {
			return limit;
		}

		public int getTotalCount() {
			return totalCount;
		}
	}
}
