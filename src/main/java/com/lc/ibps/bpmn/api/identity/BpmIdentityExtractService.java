/*
 * Expands a list of identities into plain user maps. One group identity may expand to many users.
 */
package com.lc.ibps.bpmn.api.identity;

import java.util.List;
import java.util.Map;

import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;

/**
 * 把执行人（用户或组织实体）展开为用户：每个用户一个 Map（id、name、type）。
 */
public interface BpmIdentityExtractService {

	List<Map<String, String>> extractUser(List<BpmIdentity> identities);
}
