/*
 * Base for service providers. It turns an APIRequest into a QueryFilter, wraps query results as an
 * APIPageList, and fills failure results. The request-level getQueryFilter builds a page only when
 * the request has one, then hands parameters, sorts and page to the three-argument form.
 * getRequest and getResponse read the servlet request bound to the current thread. b() starts a
 * MapBuilder for ordered maps.
 */
package com.lc.ibps.cloud.provider;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.lc.ibps.api.base.query.Direction;
import com.lc.ibps.api.base.query.FieldSort;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.db.mybatis.domain.DefaultFieldSort;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.db.mybatis.domain.DefaultQueryFilter;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 服务提供者基类：查询过滤器、分页结果与异常结果。
 */
public abstract class GenericProvider {

	protected Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * The request itself must not be null. A missing requestPage gives a filter without paging.
	 */
	protected QueryFilter getQueryFilter(APIRequest request) {
		APIRequest.RequestPage requestPage = request.getRequestPage();
		DefaultPage page = requestPage == null ? null : new DefaultPage(requestPage.getPageNo(), requestPage.getLimit());
		return getQueryFilter(request.getParameters(), request.getSorts(), page);
	}

	protected QueryFilter getQueryFilter() {
		return new DefaultQueryFilter(null);
	}

	/**
	 * Each key is split on ^. A key like Q^NAME_^S has three parts with Q first, so it becomes the
	 * condition NAME_ = value. Any other key becomes a plain parameter, including Q^NAME_ with
	 * only two parts and a null key.
	 */
	protected QueryFilter getQueryFilter(List<APIRequest.Parameter> parameters, List<APIRequest.Sort> sorts, DefaultPage page) {
		QueryFilter queryFilter = new DefaultQueryFilter(page);
		if (parameters != null) {
			for (APIRequest.Parameter parameter : parameters) {
				String key = parameter.getKey();
				String[] parts = key == null ? new String[0] : key.split("\\^");
				if (parts.length == 3 && "Q".equals(parts[0])) {
					queryFilter.addFilter(parts[1], parameter.getValue(), QueryOP.EQUAL);
				} else {
					queryFilter.addParamsFilter(key, parameter.getValue());
				}
			}
		}
		if (sorts != null) {
			// Sorts are appended in list order, so the first entry becomes the primary sort.
			// Direction.fromString parses the order text.
			for (APIRequest.Sort sort : sorts) {
				queryFilter.getFieldSortList().add(new DefaultFieldSort(sort.getField(), Direction.fromString(sort.getOrder())));
			}
		}
		return queryFilter;
	}

	/**
	 * A PageList already carries its paging figures. A plain list is reported as a single page
	 * holding everything: 7 rows give page 1, limit 7, total 7, and null gives 1, 0, 0 with null
	 * data.
	 */
	protected <T> APIPageList<T> getAPIPageList(List<T> list) {
		if (list instanceof PageList) {
			PageList<T> pageList = (PageList<T>) list;
			return new APIPageList<T>(list, new APIPageList.PageResult(pageList.getPageNo(), pageList.getLimit(), pageList.getTotalCount()));
		}
		int size = list == null ? 0 : list.size();
		return new APIPageList<T>(list, new APIPageList.PageResult(1, size, size));
	}

	/**
	 * Without an exception, the message also serves as the cause and is logged as a warning. With
	 * one, the cause is the exception's message, or its toString when that message is null, and
	 * the full stack is logged as an error.
	 */
	protected void setExceptionResult(APIResult<?> result, int state, String message, Exception e) {
		result.setState(state);
		result.setMessage(message);
		if (e == null) {
			result.setCause(message);
			logger.warn("{}", message);
			return;
		}
		result.setCause(e.getMessage() == null ? e.toString() : e.getMessage());
		logger.error(message, e);
	}

	protected HttpServletRequest getRequest() {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		// Only a servlet-backed context yields a request. Other attribute types, or no bound
		// context at all, give null.
		return attributes instanceof ServletRequestAttributes ? ((ServletRequestAttributes) attributes).getRequest() : null;
	}

	protected HttpServletResponse getResponse() {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		return attributes instanceof ServletRequestAttributes ? ((ServletRequestAttributes) attributes).getResponse() : null;
	}

	protected MapBuilder b() {
		return new MapBuilder();
	}

	/** 链式构建 Map：b().a(k, v).a(k, v).p() */
	protected static class MapBuilder {
		/**
		 * Insertion order is kept. A repeated key overwrites the earlier value in its original
		 * position.
		 */
		private final Map<String, Object> map = new LinkedHashMap<String, Object>();

		public MapBuilder a(String key, Object value) {
			map.put(key, value);
			return this;
		}

		public Map<String, Object> p() {
			return map;
		}
	}
}
