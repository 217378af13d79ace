/*
 * Exercises the definition-setting endpoints as the admin user. One test saves a settings JSON for
 * a freshly saved definition, reads it back by definition key, resends it through the
 * form-parameter endpoint, and builds form variables from it. The other compares the full button
 * set of a node type with its initial buttons. The setting read-back is a wrapper whose data field
 * holds the settings as a JSON string, so that string must be parsed a second time before its
 * fields can be checked.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.ProviderTest;

class BpmDefinitionSettingProviderTest extends ProviderTest {

	@Test
	void settingsRoundTripWithLayoutAndNodes() throws Exception {
		String defId = saveDefinition(ADMIN, "dSetting");
		// Only the apply node is given here, yet the read-back is expected to list five nodes with
		// apply at index 1. The remaining nodes of the saved definition surround the one that was
		// sent.
		String data = "{\"globalForm\":{\"type\":\"inner\",\"formValue\":\"leaveForm\"},\"variables\":[{\"key\":\"days\",\"dataType\":\"number\"}],"
				+ "\"nodes\":[{\"nodeId\":\"apply\",\"users\":[{\"type\":\"employee\",\"id\":\"2\"}],\"localProperties\":{\"jumpType\":\"free\"}}]}";
		call(ADMIN, "/bpm/definitionSetting/saveSettingVo", mapper.writeValueAsString(java.util.Map.of("defId", defId, "data", data)));

		JsonNode setting = call(ADMIN, "/bpm/definitionSetting/setting?defKey=dSetting").get("data");
		JsonNode saved = mapper.readTree(setting.get("data").asText());
		assertEquals("leaveForm", saved.get("globalForm").get("formValue").asText());
		assertEquals(5, saved.get("nodes").size());
		JsonNode apply = saved.get("nodes").get(1);
		assertEquals("2", apply.get("users").get(0).get("id").asText());
		assertEquals("free", apply.get("localProperties").get("jumpType").asText());
		assertEquals(5, setting.get("bpmDefLayout").get("listLayout").size());
		assertTrue(setting.get("messageTypes").asText().contains("inner"));

		// Resends the stored settings string as request parameters rather than a JSON body. Its
		// reply is not checked; only the form variables built afterwards are, and they must still
		// contain the days variable.
		mvc.perform(post("/bpm/definitionSetting/saveSetting").header("X-User-Id", ADMIN).param("defId", defId).param("data", setting.get("data").asText()));
		assertTrue(call(ADMIN, "/bpm/definitionSetting/buildFormVars?defId=" + defId).get("data").asText().contains("days"));
		// An unknown definition key is answered with state 61000 instead of an empty setting.
		assertEquals(61000, call(ADMIN, "/bpm/definitionSetting/setting?defKey=missing").get("state").asInt());
	}

	@Test
	void buttonsOfANodeType() throws Exception {
		JsonNode all = call(ADMIN, "/bpm/definitionSetting/editButton?nodeType=userTask").get("data");
		JsonNode init = call(ADMIN, "/bpm/definitionSetting/initButton?nodeType=userTask").get("data");
		// The initial buttons of a user task are a strict subset of its editable ones, with agree
		// in and endProcess out.
		assertTrue(all.size() > init.size() && init.toString().contains("agree") && !init.toString().contains("endProcess"));
		assertTrue(call(ADMIN, "/bpm/definitionSetting/initButton?nodeType=signTask").get("data").toString().contains("oppose"));
		assertEquals(0, call(ADMIN, "/bpm/definitionSetting/editButton?nodeType=nothing").get("data").size());
	}
}
