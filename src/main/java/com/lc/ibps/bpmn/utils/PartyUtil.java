package com.lc.ibps.bpmn.utils;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.PartyUserPo;

/**
 * 组织人员相关的工具。
 */
public class PartyUtil {

	/** 用户姓名；用户不存在时为 null。 */
	public static String getFullname(String userId) {
		if (StringUtil.isEmpty(userId)) {
			return null;
		}
		APIResult<PartyUserPo> result = AppUtil.getBean(IPartyUserService.class).get(userId);
		return result.isSuccess() ? result.getData().getFullname() : null;
	}
}
