/*
 * Runs one save, get, paged query and remove cycle against four setting endpoints that only store
 * rows. It also checks the authorisation list, which joins owner names and definition keys into
 * single strings.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.ProviderTest;

/**
 * 只有增删改查的设置类接口：代理条件、授权、通知接收人、任务变更候选人。
 */
class BpmSettingsProvidersTest extends ProviderTest {

	/**
	 * Saves the JSON and reads it back by id. It then expects exactly one row when querying by the
	 * parent column, removes the row by the given parameter name, and expects get to return null
	 * data. The parent value must not be used by any other row, or the count of one fails. The
	 * remove parameter is ids for some endpoints and id for others.
	 */
	private void crud(String base, String removeParam, String id, String parentColumn, String parent, String json) throws Exception {
		assertEquals(200, call(ADMIN, base + "/save", json).get("state").asInt());
		assertEquals(id, call(ADMIN, base + "/get?id=" + id).get("data").get("id").asText());
		assertEquals(1, call(ADMIN, base + "/query", request(1, 10, "Q^" + parentColumn + "^S", parent)).get("data").get("pageResult").get("totalCount").asInt());
		call(ADMIN, base + "/remove?" + removeParam + "=" + id);
		assertTrue(call(ADMIN, base + "/get?id=" + id).get("data").isNull());
	}

	@Test
	void agentConditionsAuthDefsRecipientsAndChangeCandidates() throws Exception {
		crud("/bpm/agentCondition", "ids", "cond1", "AGENT_ID_", "agC", "{\"id\":\"cond1\",\"agentId\":\"agC\",\"procDefKey\":\"k\",\"agenterId\":\"3\"}");
		crud("/bpm/authDef", "ids", "adef1", "AUTH_ID_", "auC", "{\"id\":\"adef1\",\"authId\":\"auC\",\"defKey\":\"k\",\"rights\":\"start\"}");
		crud("/bpm/operNotifyRecer", "id", "rec1", "NOTIFY_ID_", "nC", "{\"id\":\"rec1\",\"notifyId\":\"nC\",\"recerId\":\"2\"}");
		crud("/bpm/taskChangeAssign", "id", "tca1", "TASK_CHANGE_ID_", "tcC", "{\"id\":\"tca1\",\"taskChangeId\":\"tcC\",\"type\":\"user\",\"executor\":\"2\"}");
	}

	@Test
	void authorisationListShowsOwnersAndDefinitions() throws Exception {
		// The definition link is saved before its authorisation and is still shown as leave in
		// defKeys. ownerIds 2,3 come back as the two users' display names joined by a comma.
		call(ADMIN, "/bpm/authDef/save", "{\"authId\":\"auL\",\"defKey\":\"leave\"}");
		call(ADMIN, "/bpm/auth/save", "{\"id\":\"auL\",\"name\":\"HR\",\"ownerIds\":\"2,3\"}");
		JsonNode row = call(ADMIN, "/bpm/auth/query", request(1, 10, "Q^ID_^S", "auL")).get("data").get("dataResult").get(0);
		assertEquals("张三,李四", row.get("ownerNames").asText());
		assertEquals("leave", row.get("defKeys").asText());
		call(ADMIN, "/bpm/auth/remove?ids=auL");
		assertTrue(call(ADMIN, "/bpm/auth/get?id=auL").get("data").isNull());
	}
}
