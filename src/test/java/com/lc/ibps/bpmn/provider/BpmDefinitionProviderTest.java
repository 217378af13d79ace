/*
 * Drives the process definition endpoints end to end as different users. Results are checked
 * through the REST replies, directly in the database via JdbcTemplate, and in the Activiti
 * repository. Coverage includes draft saves and updates, redeploys that create a new main version,
 * rights-aware queries, copying, data cleanup and removal, and category propagation. It also
 * covers suspension with and without cascade, per-user favourite order, and XML export with zip
 * import. Several tests insert instance or task rows with raw SQL, so effects on related tables
 * can be checked without running a process.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import java.util.List;

import javax.annotation.Resource;

import org.activiti.engine.RepositoryService;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.ProviderTest;

class BpmDefinitionProviderTest extends ProviderTest {

	/**
	 * Direct database access, used to seed rows and inspect tables that the endpoints change
	 * indirectly.
	 */
	@Resource
	private JdbcTemplate jdbcTemplate;
	/**
	 * Activiti repository, used to confirm that deploys, suspensions and removals reach the
	 * engine.
	 */
	@Resource
	private RepositoryService repositoryService;

	/**
	 * Definition data from get by id, read as ADMIN; data is null once the definition is removed.
	 */
	private JsonNode definition(String defId) throws Exception {
		return call(ADMIN, "/bpm/definition/get?defId=" + defId).get("data");
	}

	@Test
	void saveUpdateAndCheckExist() throws Exception {
		String defId = saveDefinition(ADMIN, "dSave");
		// Saving with an existing id changes only the given name. The status stays draft because
		// nothing was deployed.
		call(ADMIN, "/bpm/definition/save", "{\"id\":\"" + defId + "\",\"name\":\"renamed\"}");
		assertEquals("renamed", definition(defId).get("name").asText());
		assertEquals("draft", definition(defId).get("status").asText());
		// A new definition that reuses an existing key fails with state 61000.
		assertEquals(61000, call(ADMIN, "/bpm/definition/save", "{\"defKey\":\"dSave\",\"name\":\"again\"}").get("state").asInt());
		assertTrue(call(ADMIN, "/bpm/definition/checkExist?defId=" + defId).get("data").asBoolean());
		assertTrue(call(ADMIN, "/bpm/definition/checkExist?defKey=dSave").get("data").asBoolean());
		// With neither defId nor defKey, checkExist answers false.
		assertFalse(call(ADMIN, "/bpm/definition/checkExist").get("data").asBoolean());
	}

	@Test
	void deployingAgainMakesANewMainVersion() throws Exception {
		String first = deployDefinition("dDeploy", null);
		assertEquals("deploy", definition(first).get("status").asText());
		String xml = definition(first).get("defXml").asText();
		// The edited XML, with one node label changed, is saved against the already deployed
		// definition, which is then deployed again.
		call(ADMIN, "/bpm/definition/save", mapper.writeValueAsString(java.util.Map.of("id", first, "defXml", xml.replace("部门审批", "部门复核"))));
		call(ADMIN, "/bpm/definition/deploy?defId=" + first);
		// The main definition for the key is now a new version 2 holding the edited XML. The first
		// definition keeps its original bpmnXml and defXml and is no longer main.
		JsonNode main = call(ADMIN, "/bpm/definition/getByDefKey?defKey=dDeploy").get("data");
		assertEquals(2, main.get("version").asInt());
		assertEquals(xml, definition(first).get("bpmnXml").asText());
		assertEquals(xml, definition(first).get("defXml").asText());
		assertTrue(definition(main.get("id").asText()).get("bpmnXml").asText().contains("部门复核"));
		assertEquals("N", definition(first).get("isMain").asText());
		assertNotNull(repositoryService.getProcessDefinition(main.get("bpmnDefId").asText()));
		// Only one of the two versions of dDeploy is listed by the query.
		JsonNode rows = call(ADMIN, "/bpm/definition/query", request(1, 50, "Q^DEF_KEY_^S", "dDeploy")).get("data").get("dataResult");
		assertEquals(1, rows.size());
	}

	@Test
	void queryHonoursRightsBoAndExcludedKeys() throws Exception {
		// USER creates dOwn and ADMIN creates the other two. The auth below grants the start right
		// on dGranted to owner 2, so USER sees its own and the granted definition but not dAdmin,
		// and OTHER does not see dOwn.
		String own = saveDefinition(USER, "dOwn");
		saveDefinition(ADMIN, "dAdmin");
		String granted = saveDefinition(ADMIN, "dGranted");
		call(ADMIN, "/bpm/authDef/save", "{\"authId\":\"auQ\",\"defKey\":\"dGranted\",\"rights\":\"start\"}");
		call(ADMIN, "/bpm/auth/save", "{\"id\":\"auQ\",\"name\":\"q\",\"ownerIds\":\"2\"}");
		String mine = call(USER, "/bpm/definition/query", request(1, 100)).get("data").get("dataResult").toString();
		assertTrue(mine.contains(own) && mine.contains(granted) && !mine.contains("dAdmin"));
		String others = call(OTHER, "/bpm/definition/query", request(1, 100)).get("data").get("dataResult").toString();
		assertFalse(others.contains(own));

		// After dOwn gets a BO setting, a formKey query for leaveForm includes it and leaves out
		// dGranted. boId bo1 combined with the filter text dOwn does not return dOwn.
		call(ADMIN, "/bpm/definitionSetting/saveSettingVo", mapper.writeValueAsString(java.util.Map.of("defId", own, "data", "{\"boDefine\":{\"key\":\"leave\",\"version\":1}}")));
		String byForm = call(ADMIN, "/bpm/definition/query", request(1, 100, "formKey", "leaveForm")).get("data").get("dataResult").toString();
		assertTrue(byForm.contains(own) && !byForm.contains(granted));
		String filtered = call(ADMIN, "/bpm/definition/query", request(1, 100, "boId", "bo1", "filter", "dOwn")).get("data").get("dataResult").toString();
		assertFalse(filtered.contains(own));
	}

	@Test
	void copyRemoveAndCleanData() throws Exception {
		String defId = deployDefinition("dCopy", null);
		// The copy takes the new key, and the process id in its XML is rewritten to that key.
		call(ADMIN, "/bpm/definition/copy?oldDefId=" + defId + "&newDefKey=dCopied");
		JsonNode copy = call(ADMIN, "/bpm/definition/getByDefKey?defKey=dCopied").get("data");
		assertTrue(copy.get("defXml").asText().contains("id=\"dCopied\""));

		// A running instance row is inserted directly, and cleanData must remove every instance of
		// the definition.
		jdbcTemplate.update("INSERT INTO BPM_INST (ID_, PROC_DEF_ID_, STATUS_) VALUES ('instClean', ?, 'running')", defId);
		call(ADMIN, "/bpm/definition/cleanData?defId=" + defId);
		assertEquals(0, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM BPM_INST WHERE PROC_DEF_ID_ = ?", Integer.class, defId));

		// The deployment id is read before removal so the engine can be checked afterwards. USER
		// may not remove ADMIN's definition. ADMIN's removal deletes both the row and the engine
		// deployment.
		String deployId = definition(defId).get("bpmnDeployId").asText();
		assertEquals(61000, call(USER, "/bpm/definition/remove?defIds=" + defId).get("state").asInt());
		call(ADMIN, "/bpm/definition/remove?defIds=" + defId);
		assertTrue(definition(defId).isNull());
		assertNull(repositoryService.createDeploymentQuery().deploymentId(deployId).singleResult());
	}

	@Test
	void categoryReachesInstancesHistoryAndTasks() throws Exception {
		String defId = saveDefinition(ADMIN, "dCat");
		// One row per table is inserted for the definition, so setCategory can be checked on
		// instances, their history and tasks.
		for (String table : new String[] { "BPM_INST", "BPM_INST_HIS", "BPM_TASK" }) {
			jdbcTemplate.update("INSERT INTO " + table + " (ID_, PROC_DEF_ID_) VALUES (?, ?)", table + "cat", defId);
		}
		call(ADMIN, "/bpm/definition/setCategory?typeId=type9&defIds=" + defId);
		assertEquals("type9", definition(defId).get("typeId").asText());
		for (String table : new String[] { "BPM_INST", "BPM_INST_HIS", "BPM_TASK" }) {
			assertEquals("type9", jdbcTemplate.queryForObject("SELECT TYPE_ID_ FROM " + table + " WHERE PROC_DEF_ID_ = ?", String.class, defId));
		}
	}

	@Test
	void suspendCascadesToRunningInstancesOnlyWhenAsked() throws Exception {
		String defId = deployDefinition("dSuspend", null);
		jdbcTemplate.update("INSERT INTO BPM_INST (ID_, PROC_DEF_ID_, STATUS_) VALUES ('instSusp', ?, 'running')", defId);
		// cascade=false suspends the definition but leaves the running instance as it is.
		call(ADMIN, "/bpm/definition/suspend?defId=" + defId + "&cascade=false");
		assertEquals("running", jdbcTemplate.queryForObject("SELECT STATUS_ FROM BPM_INST WHERE ID_ = 'instSusp'", String.class));
		// The definition is recovered first, then batch-suspended with cascade. The definition,
		// the instance row and the engine definition all become suspended, and recovering with
		// cascade sets the instance back to running.
		call(ADMIN, "/bpm/definition/batchRecover?defIds=" + defId + "&cascade=false");
		call(ADMIN, "/bpm/definition/batchSuspend?defIds=" + defId + "&cascade=true");
		assertEquals("suspend", definition(defId).get("status").asText());
		assertEquals("suspend", jdbcTemplate.queryForObject("SELECT STATUS_ FROM BPM_INST WHERE ID_ = 'instSusp'", String.class));
		assertTrue(repositoryService.getProcessDefinition(definition(defId).get("bpmnDefId").asText()).isSuspended());
		call(ADMIN, "/bpm/definition/recover?defId=" + defId + "&cascade=true");
		assertEquals("running", jdbcTemplate.queryForObject("SELECT STATUS_ FROM BPM_INST WHERE ID_ = 'instSusp'", String.class));
		// Suspending an unknown id fails with state 61000.
		assertEquals(61000, call(ADMIN, "/bpm/definition/suspend?defId=missing&cascade=true").get("state").asInt());
	}

	@Test
	void favoritesAreKeptInTheUsersOrder() throws Exception {
		String a = saveDefinition(ADMIN, "dFavA");
		String b = saveDefinition(ADMIN, "dFavB");
		// OTHER, user 3, favours A and then B, and moving B up puts it first. Rows are read
		// ordered by SN_, so the list shows the user's order.
		call(OTHER, "/bpm/definition/saveFavorites?defIds=" + a + "," + b);
		call(OTHER, "/bpm/definition/sortFavorites?sort=up&defIds=" + b);
		String sql = "SELECT DEF_KEY_ FROM BPM_DEFINE_FAVORITES WHERE USER_ID_ = '3' ORDER BY SN_";
		assertEquals(List.of("dFavB", "dFavA"), jdbcTemplate.queryForList(sql, String.class));
		// Removing B from the favourites leaves only A.
		call(OTHER, "/bpm/definition/removeFavorites?defIds=" + b);
		assertEquals(List.of("dFavA"), jdbcTemplate.queryForList(sql, String.class));
	}

	@Test
	void xmlExportAndImport() throws Exception {
		String defId = saveDefinition(ADMIN, "dExport");
		// The bpmn export is served as text/xml and contains the process id.
		MockHttpServletResponse xml = mvc.perform(get("/bpm/definition/bpmnXml?defId=" + defId + "&type=bpmn").header("X-User-Id", ADMIN)).andReturn().getResponse();
		assertTrue(xml.getContentType().startsWith("text/xml") && xml.getContentAsString().contains("id=\"dExport\""));

		// Importing the zip while the key still exists fails with state 61000. After removal the
		// same zip imports and restores the definition with its XML.
		byte[] zip = mvc.perform(get("/bpm/definition/export?ids=" + defId).header("X-User-Id", ADMIN)).andReturn().getResponse().getContentAsByteArray();
		assertEquals(61000, importZip(zip).get("state").asInt());
		call(ADMIN, "/bpm/definition/remove?defIds=" + defId);
		assertEquals(200, importZip(zip).get("state").asInt());
		assertTrue(call(ADMIN, "/bpm/definition/getByDefKey?defKey=dExport").get("data").get("defXml").asText().contains("id=\"dExport\""));
	}

	/**
	 * Uploads the zip as the multipartFile part while acting as ADMIN. Unlike call, this sends a
	 * multipart request and decodes the reply with the response's own character encoding.
	 */
	private JsonNode importZip(byte[] zip) throws Exception {
		String json = mvc.perform(multipart("/bpm/definition/importBpm").file(new MockMultipartFile("multipartFile", "d.zip", "application/zip", zip))
				.header("X-User-Id", ADMIN)).andReturn().getResponse().getContentAsString();
		return mapper.readTree(json);
	}
}
