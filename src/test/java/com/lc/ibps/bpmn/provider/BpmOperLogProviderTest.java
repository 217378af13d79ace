/*
 * Covers the operation-log endpoints. The list of operation types must contain runtime actions
 * such as agree but not deploy. Two logs saved for one instance are filtered, read back with
 * resolved names, and then removed in a single call.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.ProviderTest;

class BpmOperLogProviderTest extends ProviderTest {

	@Test
	void operationTypesAreTheRuntimeOnes() throws Exception {
		String types = call(ADMIN, "/bpm/operLog/bpmOperTypeEnumList").get("data").toString();
		assertTrue(types.contains("\"key\":\"agree\"") && !types.contains("\"key\":\"deploy\""));
	}

	@Test
	void saveQueryGetAndRemove() throws Exception {
		call(ADMIN, "/bpm/operLog/save", "{\"id\":\"log1\",\"procInstId\":\"logInst\",\"operType\":\"agree\",\"createBy\":\"2\"}");
		call(ADMIN, "/bpm/operLog/save", "{\"id\":\"log2\",\"procInstId\":\"logInst\",\"operType\":\"reject\",\"createBy\":\"3\"}");
		// The instance filter and the type filter combine, so only log1 matches. Its type name is
		// filled in by the query.
		JsonNode rows = call(ADMIN, "/bpm/operLog/query", request(1, 20, "Q^PROC_INST_ID_^S", "logInst", "Q^OPER_TYPE_^S", "agree")).get("data").get("dataResult");
		assertEquals(1, rows.size());
		assertEquals("同意", rows.get(0).get("operTypeName").asText());
		// The creator id 3 of log2 is resolved to a display name on get.
		assertEquals("李四", call(ADMIN, "/bpm/operLog/get?id=log2").get("data").get("createByName").asText());
		// Both logs go in one call as a comma-separated id parameter, after which the instance
		// query no longer shows log1.
		call(ADMIN, "/bpm/operLog/remove?id=log1,log2");
		assertFalse(call(ADMIN, "/bpm/operLog/query", request(1, 20, "Q^PROC_INST_ID_^S", "logInst")).toString().contains("log1"));
	}
}
