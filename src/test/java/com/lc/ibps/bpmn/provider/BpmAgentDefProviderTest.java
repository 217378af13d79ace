/*
 * Exercises the agent-definition endpoints end to end. It covers saving with and without an id,
 * updating by id, paged filtered queries, batch removal, and the error state returned for a column
 * filter that is not a plain identifier.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.ProviderTest;

class BpmAgentDefProviderTest extends ProviderTest {

	@Test
	void saveQueryGetAndRemove() throws Exception {
		call(ADMIN, "/bpm/agentDef/save", "{\"id\":\"ad1\",\"agentId\":\"agentX\",\"procDefKey\":\"k1\"}");
		call(ADMIN, "/bpm/agentDef/save", "{\"id\":\"ad2\",\"agentId\":\"agentX\",\"procDefKey\":\"k2\"}");
		call(ADMIN, "/bpm/agentDef/save", "{\"agentId\":\"agentY\",\"procDefKey\":\"k3\"}");
		// Saving again with id ad1 updates that row instead of adding one, as the get below
		// confirms.
		call(ADMIN, "/bpm/agentDef/save", "{\"id\":\"ad1\",\"agentId\":\"agentX\",\"procDefKey\":\"k9\"}");
		assertEquals("k9", call(ADMIN, "/bpm/agentDef/get?id=ad1").get("data").get("procDefKey").asText());

		// Page size 1 returns one row, while totalCount still counts both agentX rows.
		JsonNode page = call(ADMIN, "/bpm/agentDef/query", request(1, 1, "Q^AGENT_ID_^S", "agentX")).get("data");
		assertEquals(1, page.get("dataResult").size());
		assertEquals(2, page.get("pageResult").get("totalCount").asInt());

		call(ADMIN, "/bpm/agentDef/remove?ids=ad1,ad2");
		assertTrue(call(ADMIN, "/bpm/agentDef/get?id=ad2").get("data").isNull());
		// Once ad1 and ad2 are removed, an unpaged query for agentX returns nothing.
		assertEquals(0, call(ADMIN, "/bpm/agentDef/query", request(0, 0, "Q^AGENT_ID_^S", "agentX")).get("data").get("dataResult").size());
	}

	@Test
	void queryWithAnUnsafeColumnFails() throws Exception {
		JsonNode result = call(ADMIN, "/bpm/agentDef/query", request(1, 10, "Q^ID_ OR 1=1^S", "x"));
		// The column name contains spaces and an operator, so the query is answered with state
		// 61000 instead of 200.
		assertEquals(61000, result.get("state").asInt());
	}
}
