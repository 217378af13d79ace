/*
 * Carries a query's parameters, optional paging and sort list from caller to provider. Parameters
 * and sorts start as empty lists, and the setters turn null into a new empty list, so loops over
 * them never meet null. requestPage alone stays null when the no-argument constructor is used.
 * Lookups scan the list in order and compare keys with equals.
 */
package com.lc.ibps.cloud.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询请求：参数、分页与排序。
 * 参数名形如 Q^列名^S 时为过滤条件（列等于值），其他为普通参数。
 */
public class APIRequest {

	private List<Parameter> parameters = new ArrayList<Parameter>();
	private RequestPage requestPage;
	private List<Sort> sorts = new ArrayList<Sort>();

	public APIRequest() {
	}

	public APIRequest(int pageNo, int limit) {
		this.requestPage = new RequestPage(pageNo, limit);
	}

	public List<Parameter> getParameters() {
		return parameters;
	}

	public void setParameters(List<Parameter> parameters) {
		this.parameters = parameters == null ? new ArrayList<Parameter>() : parameters;
	}

	public RequestPage getRequestPage() {
		return requestPage;
	}

	public void setRequestPage(RequestPage requestPage) {
		this.requestPage = requestPage;
	}

	public List<Sort> getSorts() {
		return sorts;
	}

	public void setSorts(List<Sort> sorts) {
		this.sorts = sorts == null ? new ArrayList<Sort>() : sorts;
	}

	/**
	 * Returns the value of the first entry whose key equals name, or null when none matches. name
	 * must not be null because equals is called on it; entries with a null key simply never match.
	 */
	public String getParameter(String name) {
		for (Parameter parameter : parameters) {
			if (name.equals(parameter.getKey())) {
				return parameter.getValue();
			}
		}
		return null;
	}

	public boolean containParameterKey(String key) {
		for (Parameter parameter : parameters) {
			if (key.equals(parameter.getKey())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Replaces rather than duplicates. For example, adding ("a","1") and then ("a","2") leaves a
	 * single entry ("a","2"), which now sits at the end of the list.
	 */
	public void addParameters(String key, String value) {
		parameters.removeIf(parameter -> key.equals(parameter.getKey()));
		parameters.add(new Parameter(key, value));
	}

	/**
	 * requestPage is left as it is, so paging survives a clear.
	 */
	public void clear() {
		parameters.clear();
		sorts.clear();
	}

	public static class Parameter {
		private String key;
		private String value;

		public Parameter() {
		}

		public Parameter(String key, String value) {
			this.key = key;
			this.value = value;
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}

	public static class RequestPage {
		/**
		 * These defaults apply only when the page is built with the no-argument constructor: page
		 * 1 with 20 rows.
		 */
		private int pageNo = 1;
		private int limit = 20;

		public RequestPage() {
		}

		public RequestPage(int pageNo, int limit) {
			this.pageNo = pageNo;
			this.limit = limit;
		}

		public int getPageNo() {
			return pageNo;
		}

		public void setPageNo(int pageNo) {
			this.pageNo = pageNo;
		}

		public int getLimit() {
			return limit;
		}

		public void setLimit(int limit) {
			this.limit = limit;
		}
	}

	public static class Sort {
		private String field;
		private String order;

		public String getField() {
			return field;
		}

		public void setField(String field) {
			this.field = field;
		}

		public String getOrder() {
			return order;
		}

		public void setOrder(String order) {
			this.order = order;
		}
	}
}
