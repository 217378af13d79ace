/*
 * Resolves the current user and tenant for the running thread. The user id comes first from a
 * thread-local set by setCurrentUserId, and otherwise from the X-User-Id request header. Every
 * lookup goes through IPartyUserService, so getCurrentUserId and isSuper each cost one service
 * call. The tenant id is read only from the X-Tenant-Id header and has no thread-local fallback.
 */
package com.lc.ibps.base.web.context;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

/**
 * 当前用户与租户。登录属于另一个服务：此处以请求头 X-User-Id 指定当前用户，
 * 经组织服务查得；没有请求头或用户不存在时没有当前用户。
 */
public class ContextUtil {

	public static final String USER_HEADER = "X-User-Id";
	public static final String TENANT_HEADER = "X-Tenant-Id";

	/**
	 * Per-thread user id. A value stays on its thread until it is cleared, so a pooled thread
	 * needs a setCurrentUserId(null) call when its work is done.
	 */
	private static final ThreadLocal<String> USER_ID = new ThreadLocal<String>();

	/** 没有请求的线程（异步执行）上的当前用户；null 时清除。 */
	public static void setCurrentUserId(String userId) {
		if (userId == null) {
			USER_ID.remove();
		} else {
			USER_ID.set(userId);
		}
	}

	public static User getCurrentUser() {
		// The thread-local wins over the header. Outside a servlet request, header gives null, and
		// the method then returns null before any service call.
		String userId = USER_ID.get() != null ? USER_ID.get() : header(USER_HEADER);
		if (StringUtil.isEmpty(userId)) {
			return null;
		}
		APIResult<PartyUserPo> result = AppUtil.getBean(IPartyUserService.class).get(userId);
		return result.isSuccess() ? result.getData() : null;
	}

	public static String getCurrentUserId() {
		User user = getCurrentUser();
		return user == null ? null : user.getUserId();
	}

	public static boolean isSuper() {
		User user = getCurrentUser();
		return user != null && user.isSuper();
	}

	public static String getCurrentTenantId() {
		return header(TENANT_HEADER);
	}

	private static String header(String name) {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		if (!(attributes instanceof ServletRequestAttributes)) {
			return null;
		}
		HttpServletRequest request = ((ServletRequestAttributes) attributes).getRequest();
		return request.getHeader(name);
	}
}
