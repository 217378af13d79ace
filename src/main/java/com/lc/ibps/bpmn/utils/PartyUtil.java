/*
 * Looks up users and the party entities they belong to through IPartyUserService and
 * IPartyEntityService. It reshapes entity lists into plain id lists or into a map of comma-joined
 * ids per party type.
 */
package com.lc.ibps.bpmn.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lc.ibps.api.base.model.PartyEntity;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.api.IPartyEntityService;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.PartyEntityPo;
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
		// A failed result yields null rather than an exception.
		APIResult<PartyUserPo> result = AppUtil.getBean(IPartyUserService.class).get(userId);
		return result.isSuccess() ? result.getData().getFullname() : null;
	}

	/** 组织实体的 id。 */
	public static List<String> partyToGroupId(List<PartyEntity> entities) {
		List<String> ids = new ArrayList<String>();
		for (PartyEntity entity : entities) {
			ids.add(entity.getId());
		}
		return ids;
	}

	/** 按实体类型（org、orgManager、role、position、group）归类的实体 id，逗号分隔。 */
	public static Map<String, String> convertGroupList(List<PartyEntity> entities, String userId) {
		Map<String, String> groups = new LinkedHashMap<String, String>();
		for (PartyEntity entity : entities) {
			// Map.merge joins ids of the same type in input order; for example role r1, org o1,
			// role r2 gives role -> "r1,r2" and org -> "o1", with keys in first-seen order.
			groups.merge(entity.getPartyType(), entity.getId(), (a, b) -> a + "," + b);
		}
		return groups;
	}

	/** 用户所在的组织实体，按类型归类（见 convertGroupList）。 */
	public static Map<String, String> getGroupMap(String userId) {
		APIResult<List<PartyEntityPo>> result = AppUtil.getBean(IPartyEntityService.class).findByUserId(userId);
		// Unlike getFullname, a failed lookup throws BaseException with the result's cause.
		if (result.isFailed()) {
			throw new BaseException(result.getCause());
		}
		return convertGroupList(new ArrayList<PartyEntity>(result.getData()), userId);
	}
}
