/*
 * Tests saved approval phrases through the commonStatment endpoints. Saving creates a record, and
 * saving again with the same id updates it; each case has its own message. Records are scoped to
 * the user who saved them. queryIncludeNull returns the phrases for one action plus those with no
 * action, and reports the default phrase in the result variables.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.ProviderTest;

class BpmCommonStatmentProviderTest extends ProviderTest {

	@Test
	void eachUserSeesHisOwnStatements() throws Exception {
		assertEquals("添加常用语成功", call(OTHER, "/bpm/commonStatment/save", "{\"id\":\"csO\",\"value\":\"mine\",\"action\":\"reject\"}").get("message").asText());
		assertEquals("更新常用语成功", call(OTHER, "/bpm/commonStatment/save", "{\"id\":\"csO\",\"value\":\"mine2\",\"action\":\"reject\"}").get("message").asText());
		assertEquals("mine2", call(OTHER, "/bpm/commonStatment/get?id=csO").get("data").get("value").asText());
		// createTime is filled by the service on save, since the request body does not send it.
		assertFalse(call(OTHER, "/bpm/commonStatment/get?id=csO").get("data").get("createTime").isNull());
		assertTrue(call(OTHER, "/bpm/commonStatment/query", request(1, 20)).toString().contains("csO"));
		// USER's query does not see the phrase OTHER saved.
		assertFalse(call(USER, "/bpm/commonStatment/query", request(1, 20)).toString().contains("csO"));
		call(OTHER, "/bpm/commonStatment/remove?ids=csO");
		assertTrue(call(OTHER, "/bpm/commonStatment/get?id=csO").get("data").isNull());
	}

	@Test
	void includeNullListsStatementsWithoutActionAndTheDefault() throws Exception {
		call(USER, "/bpm/commonStatment/save", "{\"id\":\"cs1\",\"value\":\"agree one\",\"action\":\"agree\",\"isDefault\":\"Y\"}");
		call(USER, "/bpm/commonStatment/save", "{\"id\":\"cs2\",\"value\":\"agree two\",\"action\":\"agree\"}");
		call(USER, "/bpm/commonStatment/save", "{\"id\":\"cs3\",\"value\":\"any action\"}");
		call(USER, "/bpm/commonStatment/save", "{\"id\":\"cs4\",\"value\":\"reject\",\"action\":\"reject\"}");
		// Filtering by action agree returns cs1, cs2 and cs3, which has no action, but not cs4.
		// The plain parameter action and the column filter Q^ACTION_^S give identical rows.
		JsonNode result = call(USER, "/bpm/commonStatment/queryIncludeNull", request(1, 20, "action", "agree", "curUser", "true"));
		String rows = result.get("data").get("dataResult").toString();
		assertTrue(rows.contains("cs1") && rows.contains("cs2") && rows.contains("cs3") && !rows.contains("cs4"));
		// The default phrase comes back under the variable def: here cs1, which was saved with
		// isDefault Y.
		assertEquals("cs1", result.get("variables").get("def").get("id").asText());
		assertEquals(rows, call(USER, "/bpm/commonStatment/queryIncludeNull", request(1, 20, "Q^ACTION_^S", "agree", "curUser", "true")).get("data").get("dataResult").toString());

		// setDefault moves the flag, so cs1 drops to N and cs2 becomes def, even for a request
		// without curUser.
		call(USER, "/bpm/commonStatment/setDefault?id=cs2");
		assertEquals("N", call(USER, "/bpm/commonStatment/get?id=cs1").get("data").get("isDefault").asText());
		assertEquals("cs2", call(USER, "/bpm/commonStatment/queryIncludeNull", request(1, 20, "action", "agree")).get("variables").get("def").get("id").asText());
	}
}
