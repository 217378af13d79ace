/*
 * Pairs a dashboard box with the function that fills it. It also captures the calling thread's
 * request attributes and current user id at construction, so that a worker on another thread can
 * restore them. It must therefore be built on the request thread; outside a request the captured
 * attributes are null.
 */
package com.lc.ibps.office.jd.entity;

import java.util.function.Function;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.common.desktop.entity.Infobox;

import lombok.Getter;

/**
 * 仪表盘的一个框：填充它的函数与框本身，以及创建时（请求线程上）的请求与当前用户，供异步填充时使用。
 */
@Getter
public class DashboardEntity {

	private final Function<Infobox, Void> func;
	private final Infobox infobox;
	/**
	 * Field initialisers run during construction, so these values come from whichever thread calls
	 * the constructor.
	 */
	private final RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
	private final String userId = ContextUtil.getCurrentUserId();

	public DashboardEntity(Function<Infobox, Void> func, Infobox infobox) {
		this.func = func;
		this.infobox = infobox;
	}
}
