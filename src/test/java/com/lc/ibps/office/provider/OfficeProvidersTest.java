/*
 * Checks the personal-office endpoints under /office/received/ and /office/initiated/, one test
 * per area. Each test starts instances of its own definition key, moves tasks on with agree calls
 * and compares the numbers the endpoints report. Lists are filtered to that key so instances from
 * other tests do not change the counts. Task ids are read straight from BPM_TASK, and getCall
 * fetches the GET "2" variants so they can be compared with the first page of the matching list.
 * Users, request helpers and the leave definition come from ProviderTest.
 */
package com.lc.ibps.office.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.ProviderTest;

/**
 * 个人办公：待办、已办、办结、我发起的与仪表盘。
 */
class OfficeProvidersTest extends ProviderTest {

	/**
	 * Used only by task(), to read the open task of an instance.
	 */
	@Resource
	private JdbcTemplate jdbcTemplate;

	/**
	 * Starts a leave instance as OTHER with the given days and returns its instance id. In these
	 * tests a 1-day leave ends after one agree by USER, while a 5-day leave goes on to a task for
	 * OTHER.
	 */
	private String startLeave(String key, String setting, int days) throws Exception {
		// Deploys only when the key has no definition yet. Later calls with the same key reuse the
		// first deployment and ignore their own setting, so one test must not use one key with two
		// settings.
		if (call(ADMIN, "/bpm/definition/getByDefKey?defKey=" + key).get("data").isNull()) {
			deployDefinition(key, setting);
		}
		return start(OTHER, key, "data", "{\"days\":" + days + "}").get("variables").get("proInstId").asText();
	}

	/**
	 * The caller must know the instance has exactly one open task.
	 */
	private String task(String instId) {
		// queryForObject throws when there is no row or more than one, so calling this on an ended
		// instance, or on one with parallel tasks, fails the test.
		return jdbcTemplate.queryForObject("SELECT ID_ FROM BPM_TASK WHERE PROC_INST_ID_ = ?", String.class, instId);
	}

	/** 列表的总数与计数，以 Q^PROC_DEF_KEY_^S 限于 key。 */
	private int[] listAndCount(String user, String base, String list, String key) throws Exception {
		// Fetches page 1 with 50 rows, which is enough for every key these tests use, so
		// totalCount can be compared with the Count endpoint.
		JsonNode page = call(user, base + list, request(1, 50, "Q^PROC_DEF_KEY_^S", key)).get("data");
		// The Count endpoint takes the same filter, with page 0 and size 0.
		int count = call(user, base + list + "Count", request(0, 0, "Q^PROC_DEF_KEY_^S", key)).get("data").asInt();
		return new int[] { page.get("pageResult").get("totalCount").asInt(), count };
	}

	/** 「2」形式（GET，第 1 页 20 条）与列表第 1 页相同。 */
	private void sameAsFirstPage(String user, String base, String list, String... keyValues) throws Exception {
		JsonNode page = call(user, base + list, request(1, 20, keyValues)).get("data");
		// Some lists wrap their rows in dataResult next to pageResult, while others return the
		// rows as data itself. The GET variant is compared with whichever form the list uses, and
		// no key filter is applied on either side.
		assertEquals(page.has("dataResult") ? page.get("dataResult") : page, getCall(user, base + list + "2").get("data"), list);
	}

	private JsonNode getCall(String user, String path) throws Exception {
		// The user is chosen by the X-User-Id header. The body is decoded as UTF-8 so Chinese
		// names and type names compare correctly.
		return mapper.readTree(mvc.perform(get(path).header("X-User-Id", user)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
	}

	/**
	 * The first task of the five-day leave has candidates of several party kinds, and each
	 * pending4* list must find it only through the matching party of the user.
	 */
	@Test
	void pendingTasksAreTheUsersDirectlyOrThroughHisParties() throws Exception {
		// Replaces the single org1 candidate with org1 as org and as orgManager, plus role1, pos1
		// and group1.
		String setting = LEAVE_SETTING.replace("{\"type\":\"org\",\"id\":\"org1\"}", "{\"type\":\"org\",\"id\":\"org1\"},{\"type\":\"orgManager\",\"id\":\"org1\"},"
				+ "{\"type\":\"role\",\"id\":\"role1\"},{\"type\":\"position\",\"id\":\"pos1\"},{\"type\":\"group\",\"id\":\"group1\"}");
		startLeave("oPending", setting, 5);
		String second = startLeave("oPending", setting, 5);
		// The second instance is moved past USER, so it adds a task for OTHER, while the first
		// instance stays at its first task.
		call(USER, "/bpm/task/agree", "{\"taskId\":\"" + task(second) + "\"}");
		String base = "/office/received/";
		// Both numbers must be 2, so the list total and the count agree. Each index comes from a
		// separate call.
		assertEquals(List.of(2, 2), List.of(listAndCount(USER, base, "pending", "oPending")[0], listAndCount(USER, base, "pending", "oPending")[1]));
		assertEquals(1, listAndCount(OTHER, base, "pending", "oPending")[1]);
		assertEquals(1, listAndCount(USER, base, "pending4User", "oPending")[0]);
		for (String type : new String[] { "Org", "OrgManager", "Role" }) {
			int[] both = listAndCount(USER, base, "pending4" + type, "oPending");
			assertEquals(List.of(1, 1), List.of(both[0], both[1]), type);
		}
		// Position and group reach only OTHER, so USER's count is 0 and OTHER's is 1.
		for (String type : new String[] { "Position", "Group" }) {
			assertEquals(0, listAndCount(USER, base, "pending4" + type, "oPending")[1], type);
			assertEquals(1, listAndCount(OTHER, base, "pending4" + type, "oPending")[1], type);
		}
		JsonNode matters = call(USER, base + "pendingMatters", request(1, 50, "Q^PROC_DEF_KEY_^S", "oPending")).get("data");
		// pendingMatters adds the starter's full name and photo path, looked up from the starting
		// user, who is OTHER.
		assertEquals("李四", matters.get(0).get("instCreator").asText());
		assertEquals("/photo/lisi.png", matters.get(0).get("instCreatorPhoto").asText());
		sameAsFirstPage(USER, base, "pending4User");
		sameAsFirstPage(USER, base, "pendingMatters");
		sameAsFirstPage(USER, base, "pending4Org");
		// No task here is delegated, so the agent task type gives 0. An empty taskType filters
		// nothing and gives the same 2 as the plain count.
		assertEquals(0, call(USER, base + "pendingCount", request(0, 0, "Q^PROC_DEF_KEY_^S", "oPending", "taskType", "agent")).get("data").asInt());
		assertEquals(2, call(USER, base + "pendingCount", request(0, 0, "Q^PROC_DEF_KEY_^S", "oPending", "taskType", "")).get("data").asInt());
		assertEquals(2, call(USER, base + "pending", request(1, 50, "Q^PROC_DEF_KEY_^S", "oPending", "taskType", "")).get("data").get("dataResult").size());
	}

	/**
	 * The transferred task and the delegated task each appear in a separate list for the receiving
	 * user.
	 */
	@Test
	void transferredAndAgentTasksHaveTheirOwnLists() throws Exception {
		// allowTransTo is inserted in front of globalForm so the definition permits transferring
		// its tasks.
		String setting = LEAVE_SETTING.replace("\"globalForm\"", "\"extendAttributes\":{\"allowTransTo\":true},\"globalForm\"");
		String shifted = startLeave("oShift", setting, 1);
		// The task is transferred to executor 3, and pending4Shift then shows it for OTHER.
		call(USER, "/bpm/taskChange/save", "{\"taskId\":\"" + task(shifted) + "\",\"changeAssigns\":[{\"executor\":\"3\"}]}");
		String base = "/office/received/";
		int[] shift = listAndCount(OTHER, base, "pending4Shift", "oShift");
		assertEquals(List.of(1, 1), List.of(shift[0], shift[1]));
		sameAsFirstPage(OTHER, base, "pending4Shift");

		// Delegates all tasks of user 2 to user 3. The delegation is removed in finally so other
		// tests do not get delegated tasks.
		call(USER, "/bpm/agent/save", "{\"id\":\"agentOffice\",\"delegatorId\":\"2\",\"agenterId\":\"3\",\"agentType\":\"all\",\"isEnabled\":\"Y\"}");
		try {
			// Started after the delegation is saved, so its first task goes through the agent.
			String delegated = startLeave("oShift", setting, 1);
			int[] agent = listAndCount(OTHER, base, "pending4Assignee", "oShift");
			assertEquals(List.of(1, 1), List.of(agent[0], agent[1]));
			// The one row in the list must be this new instance's task, not the transferred one.
			assertEquals(task(delegated), call(OTHER, base + "pending4Assignee", request(1, 50, "Q^PROC_DEF_KEY_^S", "oShift")).get("data").get("dataResult").get(0).get("id").asText());
			sameAsFirstPage(OTHER, base, "pending4Assignee");
		} finally {
			call(USER, "/bpm/agent/remove?ids=agentOffice");
		}
	}

	/**
	 * ended finishes after USER's agree, and running waits for OTHER.
	 */
	@Test
	void handledAndCompletedInstancesAndApprovals() throws Exception {
		String ended = startLeave("oHandled", LEAVE_SETTING, 1);
		call(USER, "/bpm/task/agree", "{\"taskId\":\"" + task(ended) + "\"}");
		String running = startLeave("oHandled", LEAVE_SETTING, 5);
		call(USER, "/bpm/task/agree", "{\"taskId\":\"" + task(running) + "\"}");
		String base = "/office/received/";
		String filter = "Q^PROC_DEF_KEY_^S";
		assertEquals(2, call(USER, base + "handledCount", request(0, 0, filter, "oHandled")).get("data").asInt());
		// end=true keeps only finished instances, so 2 handled instances become 1.
		assertEquals(1, call(USER, base + "handledCount", request(0, 0, filter, "oHandled", "end", "true")).get("data").asInt());
		assertEquals(2, call(USER, base + "handled", request(1, 50, filter, "oHandled")).get("data").get("pageResult").get("totalCount").asInt());
		assertEquals(2, call(USER, base + "myHandled", request(1, 50, filter, "oHandled")).get("data").get("dataResult").size());
		sameAsFirstPage(USER, base, "handled", "end", "true");
		assertEquals(2, call(USER, base + "handledTaskCount", request(0, 0, filter, "oHandled")).get("data").asInt());
		assertEquals(2, call(USER, base + "handledTask", request(1, 50, filter, "oHandled")).get("data").get("dataResult").size());
		sameAsFirstPage(USER, base, "handledTask");
		// The check works on the JSON text of the rows. Only the still-running instance may be
		// revoked.
		String revokable = call(USER, base + "handledRevokable", request(1, 50, filter, "oHandled")).get("data").get("dataResult").toString();
		assertTrue(revokable.contains(running) && !revokable.contains(ended));

		// Completed instances are listed for their starter, OTHER. USER approved the instance but
		// sees 0 at the end.
		assertEquals(1, call(OTHER, base + "completedCount", request(0, 0, filter, "oHandled")).get("data").asInt());
		assertEquals(ended, call(OTHER, base + "completed", request(1, 50, filter, "oHandled")).get("data").get("dataResult").get(0).get("id").asText());
		sameAsFirstPage(OTHER, base, "completed");
		assertEquals(0, call(USER, base + "completedCount", request(0, 0, filter, "oHandled")).get("data").asInt());
	}

	@Test
	void processesTheUserStartedOrMayStart() throws Exception {
		// Deployed directly instead of through startLeave, because the definition id is needed for
		// setCategory and saveFavorites.
		String defId = deployDefinition("oInit", LEAVE_SETTING);
		call(ADMIN, "/bpm/definition/setCategory?typeId=type1&defIds=" + defId);
		String base = "/office/initiated/";
		// Before any start right is granted, OTHER sees no startable definition with this key.
		assertEquals(0, call(OTHER, base + "processNewCount", request(0, 0, "Q^DEF_KEY_^S", "oInit")).get("data").asInt());
		// Grants the start right for oInit through an authorisation whose owner is user 3, after
		// which OTHER can start it.
		call(ADMIN, "/bpm/authDef/save", "{\"authId\":\"auInit\",\"defKey\":\"oInit\",\"rights\":\"start\"}");
		call(ADMIN, "/bpm/auth/save", "{\"id\":\"auInit\",\"name\":\"init\",\"ownerIds\":\"3\"}");
		JsonNode startable = call(OTHER, base + "processNew", request(1, 50, "Q^DEF_KEY_^S", "oInit")).get("data").get("dataResult");
		// The category name comes from the type1 row that setCategory attached.
		assertEquals("人事流程", startable.get(0).get("typeName").asText());
		// The flag is false because saveFavorites runs only later.
		assertFalse(startable.get(0).get("favorites").asBoolean());
		assertEquals(1, call(OTHER, base + "processNewCount", request(0, 0, "Q^DEF_KEY_^S", "oInit")).get("data").asInt());
		sameAsFirstPage(OTHER, base, "processNew");
		call(OTHER, "/bpm/definition/saveFavorites?defIds=" + defId);
		assertEquals(defId, call(OTHER, base + "favorited", request(1, 50)).get("data").get("dataResult").get(0).get("id").asText());
		// favoritedNew groups the favourites, so the definition sits in the inner data list of the
		// first group.
		assertEquals(defId, call(OTHER, base + "favoritedNew", request(1, 50)).get("data").get(0).get("data").get(0).get("id").asText());
		assertEquals("bpm", getCall(OTHER, base + "favoritedNew2").get("data").get(0).get("key").asText());

		String running = start(OTHER, "oInit", "data", "{\"days\":5}").get("variables").get("proInstId").asText();
		// A draft is also an instance of oInit. myRequest lists only the started one, with a count
		// of 1, while myDraft lists the draft.
		String draft = call(OTHER, "/bpm/inst/saveDraft", request(0, 0, "defKey", "oInit")).get("variables").get("proInstId").asText();
		assertEquals(running, call(OTHER, base + "myRequest", request(1, 50, "Q^PROC_DEF_KEY_^S", "oInit")).get("data").get("dataResult").get(0).get("id").asText());
		assertEquals(1, call(OTHER, base + "myRequestCount", request(0, 0, "Q^PROC_DEF_KEY_^S", "oInit")).get("data").asInt());
		sameAsFirstPage(OTHER, base, "myRequest");
		assertEquals(draft, call(OTHER, base + "myDraft", request(1, 50, "Q^PROC_DEF_KEY_^S", "oInit")).get("data").get("dataResult").get(0).get("id").asText());
		assertEquals(1, call(OTHER, base + "myDraftCount", request(0, 0, "Q^PROC_DEF_KEY_^S", "oInit")).get("data").asInt());
		// After the draft is removed, the draft count drops to 0.
		call(OTHER, base + "removeDraft?ids=" + draft);
		assertEquals(0, call(OTHER, base + "myDraftCount", request(0, 0, "Q^PROC_DEF_KEY_^S", "oInit")).get("data").asInt());

		// After USER approves, the instance is counted in USER's revokable requests. OTHER's agree
		// then finishes it, so it appears in myCompleted.
		call(USER, "/bpm/task/agree", "{\"taskId\":\"" + task(running) + "\"}");
		assertEquals(1, call(USER, base + "myRevokeCount", request(0, 0, "Q^PROC_DEF_KEY_^S", "oInit")).get("data").asInt());
		call(OTHER, "/bpm/task/agree", "{\"taskId\":\"" + task(running) + "\"}");
		assertEquals(running, call(OTHER, base + "myCompleted", request(1, 50, "Q^PROC_DEF_KEY_^S", "oInit")).get("data").get("dataResult").get(0).get("id").asText());
	}

	/** 各个框的别名与数字。 */
	private List<String> counts(String dashboard) throws Exception {
		List<String> counts = new java.util.ArrayList<String>();
		// Each dashboard is always read as USER through GET. The boxes are kept in the order
		// returned.
		for (JsonNode box : getCall(USER, "/office/initiated/" + dashboard).get("data")) {
			counts.add(box.get("alias").asText() + "=" + box.get("dataText").asText());
		}
		return counts;
	}

	/**
	 * Every dashboard must give the same boxes with no multi-task mode, with executor and with
	 * jd-async-tool.
	 */
	@Test
	void theThreeDashboardModesGiveTheSameCounts() throws Exception {
		// At least one pending task must exist so the boxes show a number above zero.
		startLeave("oDashboard", LEAVE_SETTING, 5);
		for (String dashboard : new String[] { "findDashboard", "findDashboardMobile", "findDashboardBpmn", "findDashboardPending" }) {
			List<String> plain = counts(dashboard);
			// The plain run must show no box with -1.
			assertFalse(plain.toString().contains("=-1"), dashboard);
			for (String mode : new String[] { "executor", "jd-async-tool" }) {
				// The system property picks the multi-task mode. It is cleared in finally so later
				// dashboards and tests start from the plain mode.
				System.setProperty("bpm.dashboard.multi-task", mode);
				try {
					// The lists are compared in order, so both the box order and each alias=number
					// pair must match.
					assertEquals(plain, counts(dashboard), dashboard + " " + mode);
				} finally {
					System.clearProperty("bpm.dashboard.multi-task");
				}
			}
		}
		JsonNode boxes = getCall(USER, "/office/initiated/findDashboard").get("data");
		// The first box of findDashboard must show USER's unfiltered pending count.
		assertEquals(call(USER, "/office/received/pendingCount", "{}").get("data").asText(), boxes.get(0).get("dataText").asText());
	}
}
