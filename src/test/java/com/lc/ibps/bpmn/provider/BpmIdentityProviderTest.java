/*
 * Converts a user id into a bpm identity through the identity endpoint and expects the same id
 * back, typed as an employee.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.ProviderTest;

class BpmIdentityProviderTest extends ProviderTest {

	@Test
	void convertByUserIdGivesAnEmployee() throws Exception {
		JsonNode identity = call(USER, "/bpm/identity/convertByUserId?userId=3").get("data");
		assertEquals("3", identity.get("id").asText());
		assertEquals("employee", identity.get("type").asText());
	}
}
