/*
 * Tests agents saved together with their agent definitions and conditions. Child rows come back
 * with names resolved from user ids, and enabling can be toggled. Removal also deletes the agent's
 * definitions. Queries are limited to the caller's own agents unless the caller is ADMIN.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.ProviderTest;

class BpmAgentProviderTest extends ProviderTest {

	@Test
	void saveGetEnableAndRemoveWithChildren() throws Exception {
		// One save stores the agent, two agent definitions and one condition.
		call(USER, "/bpm/agent/save", "{\"id\":\"ag1\",\"title\":\"t\",\"delegatorId\":\"2\",\"agenterId\":\"3\",\"agentType\":\"part\",\"isEnabled\":\"Y\","
				+ "\"agentDefs\":[{\"procDefKey\":\"leave\"},{\"procDefKey\":\"trip\"}],\"conditions\":[{\"procDefKey\":\"x\",\"agenterId\":\"1\"}]}");
		JsonNode agent = call(USER, "/bpm/agent/get?id=ag1").get("data");
		assertEquals(2, agent.get("agentDefs").size());
		assertEquals("李四", agent.get("agenterName").asText());
		assertEquals("系统管理员", agent.get("conditions").get(0).get("agenterName").asText());
		// Without an id, get returns null data rather than failing.
		assertTrue(call(USER, "/bpm/agent/get").get("data").isNull());

		call(USER, "/bpm/agent/setEnable?id=ag1&isEnabled=N");
		assertEquals("N", call(USER, "/bpm/agent/get?id=ag1").get("data").get("isEnabled").asText());
		// Toggling an unknown id answers with state 61000.
		assertEquals(61000, call(USER, "/bpm/agent/setEnable?id=missing&isEnabled=N").get("state").asInt());

		call(USER, "/bpm/agent/remove?ids=ag1");
		assertTrue(call(USER, "/bpm/agent/get?id=ag1").get("data").isNull());
		// Removal cascades, so no agent definition still carries agent id ag1.
		assertEquals(0, call(ADMIN, "/bpm/agentDef/query", request(0, 0, "Q^AGENT_ID_^S", "ag1")).get("data").get("dataResult").size());
	}

	@Test
	void onlyASuperUserSeesTheAgentsOfOthers() throws Exception {
		call(USER, "/bpm/agent/save", "{\"id\":\"agU\",\"delegatorId\":\"2\",\"agenterId\":\"3\"}");
		call(OTHER, "/bpm/agent/save", "{\"id\":\"agO\",\"delegatorId\":\"3\",\"agenterId\":\"2\"}");
		// USER's query shows only the agent it saved, while ADMIN's query below shows both users'
		// agents.
		String mine = call(USER, "/bpm/agent/query", request(1, 50)).get("data").get("dataResult").toString();
		assertTrue(mine.contains("agU") && !mine.contains("agO"));
		String all = call(ADMIN, "/bpm/agent/query", request(1, 50)).get("data").get("dataResult").toString();
		assertTrue(all.contains("agU") && all.contains("agO"));
	}
}
