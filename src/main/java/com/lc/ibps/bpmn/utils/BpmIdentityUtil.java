/*
 * Parses a JSON array of per-node executor lists into a map from node id to identities, keeping
 * the array order.
 */
package com.lc.ibps.bpmn.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.model.DefaultBpmIdentity;

/**
 * 解析请求中各节点指定的执行人：[{"nodeId":"...","executors":[{"id":"...","type":"employee","name":"..."}]}]。
 */
public class BpmIdentityUtil {

	@SuppressWarnings("unchecked")
	public static Map<String, List<BpmIdentity>> getBpmIdentity(String json) {
		Map<String, List<BpmIdentity>> map = new LinkedHashMap<String, List<BpmIdentity>>();
		// Blank input gives an empty map, never null.
		if (StringUtil.isBlank(json)) {
			return map;
		}
		for (Map<String, Object> node : (List<Map<String, Object>>) (List<?>) JacksonUtil.getDTOList(json, Map.class)) {
			Object executors = node.get("executors");
			// Entries without nodeId, or whose executors is not an array, are skipped.
			if (node.get("nodeId") == null || !(executors instanceof List)) {
				continue;
			}
			List<BpmIdentity> identities = new ArrayList<BpmIdentity>();
			for (Map<String, Object> executor : (List<Map<String, Object>>) executors) {
				DefaultBpmIdentity identity = new DefaultBpmIdentity();
				// A missing id becomes the string "null" through String.valueOf, a missing type
				// defaults to employee, and name stays null when absent.
				identity.setId(String.valueOf(executor.get("id")));
				identity.setType(executor.get("type") == null ? "employee" : String.valueOf(executor.get("type")));
				identity.setName(executor.get("name") == null ? null : String.valueOf(executor.get("name")));
				identities.add(identity);
			}
			// A repeated nodeId replaces the earlier list but keeps its first position in the map.
			map.put(node.get("nodeId").toString(), identities);
		}
		return map;
	}
}
