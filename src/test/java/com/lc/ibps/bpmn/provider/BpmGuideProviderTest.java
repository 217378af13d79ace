/*
 * Checks the process-guide endpoints, which are keyed by definition id. A second save for the same
 * id replaces the context of the first rather than adding a row. A guide with an empty context is
 * refused with state 61000 and a message, and nothing is left to read back.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.ProviderTest;

class BpmGuideProviderTest extends ProviderTest {

	@Test
	void saveThenGetAndUpdateByDefId() throws Exception {
		assertEquals(200, call(ADMIN, "/bpm/guide/save", "{\"defId\":\"guideDef\",\"context\":\"first\"}").get("state").asInt());
		call(ADMIN, "/bpm/guide/save", "{\"defId\":\"guideDef\",\"context\":\"second\"}");
		JsonNode guide = call(ADMIN, "/bpm/guide/get?defId=guideDef").get("data");
		assertEquals("second", guide.get("context").asText());
	}

	@Test
	void incompleteGuideIsNotStored() throws Exception {
		// An empty context string alone is enough for the guide to count as incomplete.
		JsonNode result = call(ADMIN, "/bpm/guide/save", "{\"defId\":\"emptyGuide\",\"context\":\"\"}");
		assertEquals("流程指南信息不完整，保存失败", result.get("message").asText());
		assertEquals(61000, result.get("state").asInt());
		assertTrue(call(ADMIN, "/bpm/guide/get?defId=emptyGuide").get("data").isNull());
	}
}
