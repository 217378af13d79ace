/*
 * Runs the task actions end to end on two kinds of process. One is the leave definition,
 * redeployed per key with a button list on the approve node. The other is a sign definition loaded
 * from sign.bpmn, in which three users vote on one node. Helpers deploy a key only once and then
 * start a fresh instance on each call; they list the open task ids ordered by assignee, and render
 * where an instance stands as node:executors strings, or as its history status once no task is
 * left. Each action goes through one helper that returns ok or the failure cause, so tests compare
 * short strings.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.ProviderTest;

/**
 * 驳回、撤回、会签投票、补签、触发流程、终止、锁定、指定执行人、挂起，以及任务的视图。
 */
class BpmTaskActionsTest extends ProviderTest {

	/**
	 * Appended after the org1 users entry, which belongs to the approve node, so only approve gets
	 * these buttons.
	 */
	private static final String BUTTONS = "\"buttons\":[{\"alias\":\"agree\"},{\"alias\":\"reject\"},{\"alias\":\"rejectToStart\"},{\"alias\":\"endProcess\"}]";

	/**
	 * Used to read tasks, assignments, approvals, instance history and engine variables directly.
	 */
	@Resource
	private JdbcTemplate jdbcTemplate;

	/** leave 流程（approve 节点可终止、可驳回发起人），由李四以 days 发起。 */
	private String startLeave(String key, int days) throws Exception {
		// Deploys only when the key is still unknown, so repeated calls in one test share a
		// definition and each starts a new instance.
		if (call(ADMIN, "/bpm/definition/getByDefKey?defKey=" + key).get("data").isNull()) {
			deployDefinition(key, LEAVE_SETTING.replace("\"users\":[{\"type\":\"org\",\"id\":\"org1\"}]", "\"users\":[{\"type\":\"org\",\"id\":\"org1\"}]," + BUTTONS));
		}
		return start(OTHER, key, "data", "{\"days\":" + days + "}").get("variables").get("proInstId").asText();
	}

	/** 会签流程：draft（李四）→ vote（管理员、张三、李四，两票同意通过，管理员有特权）→ after（李四）。 */
	private String startSign(String key) throws Exception {
		if (call(ADMIN, "/bpm/definition/getByDefKey?defKey=" + key).get("data").isNull()) {
			// The process id inside sign.bpmn is rewritten to the key, so each test gets its own
			// definition.
			String xml = new String(getClass().getResourceAsStream("/sign.bpmn").readAllBytes(), StandardCharsets.UTF_8).replace("id=\"sign\"", "id=\"" + key + "\"");
			call(ADMIN, "/bpm/definition/save", mapper.writeValueAsString(Map.of("defKey", key, "name", key, "defXml", xml)));
			String defId = call(ADMIN, "/bpm/definition/getByDefKey?defKey=" + key).get("data").get("id").asText();
			// vote is a signTask for executors 1, 2 and 3 that passes at two agree votes, with
			// executor 1 holding an all-mode privilege. draft and after go to executor 3.
			String setting = "{\"nodes\":[{\"nodeId\":\"draft\",\"users\":[{\"type\":\"employee\",\"id\":\"3\"}]},{\"nodeId\":\"vote\",\"type\":\"signTask\","
					+ "\"users\":[{\"type\":\"employee\",\"id\":\"1\"},{\"type\":\"employee\",\"id\":\"2\"},{\"type\":\"employee\",\"id\":\"3\"}],\"voteType\":\"amount\",\"voteAmount\":2,"
					+ "\"privileges\":[{\"mode\":\"all\",\"users\":[{\"type\":\"employee\",\"id\":\"1\"}]}]},{\"nodeId\":\"after\",\"users\":[{\"type\":\"employee\",\"id\":\"3\"}]}]}";
			call(ADMIN, "/bpm/definitionSetting/saveSettingVo", mapper.writeValueAsString(Map.of("defId", defId, "data", setting)));
			call(ADMIN, "/bpm/definition/deploy?defId=" + defId);
		}
		String instId = start(OTHER, key).get("variables").get("proInstId").asText();
		// The starter agrees the draft task at once, so the returned instance already waits at
		// vote with three open tasks.
		call(OTHER, "/bpm/task/agree", "{\"taskId\":\"" + tasks(instId).get(0) + "\"}");
		return instId;
	}

	private List<String> tasks(String instId) {
		// Ordering by assignee means that, at the vote node, index 0 is executor 1's task, index 1
		// executor 2's and index 2 executor 3's.
		return jdbcTemplate.queryForList("SELECT ID_ FROM BPM_TASK WHERE PROC_INST_ID_ = ? ORDER BY ASSIGNEE_ID_", String.class, instId);
	}

	private String at(String instId) {
		// Each open task becomes NODE_ID:executors, with its executors sorted and comma-joined.
		// For example, assigning users 3 and 1 shows as apply:1,3.
		List<String> nodes = jdbcTemplate.queryForList("SELECT NODE_ID_ || ':' || (SELECT LISTAGG(EXECUTOR_, ',') WITHIN GROUP (ORDER BY EXECUTOR_) FROM BPM_TASK_ASSIGN A"
				+ " WHERE A.TASK_ID_ = T.ID_) FROM BPM_TASK T WHERE PROC_INST_ID_ = ?", String.class, instId);
		// With no open task, the status comes from BPM_INST_HIS, so an ended instance shows its
		// final state, such as manualend.
		return nodes.isEmpty() ? jdbcTemplate.queryForObject("SELECT STATUS_ FROM BPM_INST_HIS WHERE ID_ = ?", String.class, instId) : String.join(";", nodes);
	}

	private String action(String user, String path, String taskId) throws Exception {
		// The opinion is set to the action path. A non-200 reply yields the cause text, which
		// tests check with contains.
		JsonNode result = call(user, "/bpm/task/" + path, "{\"taskId\":\"" + taskId + "\",\"opinion\":\"" + path + "\"}");
		return result.get("state").asInt() == 200 ? "ok" : result.get("cause").asText();
	}

	@Test
	void rejectsGoBackToWhoHandledTheNodeBefore() throws Exception {
		String instId = startLeave("aReject", 5);
		// On the first node there is no earlier node to go back to, so reject fails with that
		// message.
		assertTrue(action(USER, "reject", tasks(instId).get(0)).contains("没有可以回退的节点"));
		action(USER, "agree", tasks(instId).get(0));
		String approve = tasks(instId).get(0);
		// The reject view offers apply as the target, and the other three reject views all answer
		// 200.
		JsonNode view = call(OTHER, "/bpm/task/toReject?taskId=" + approve).get("data");
		assertEquals("apply", view.get("bpmExecUserNode").get(0).get("nodeId").asText());
		assertEquals(200, call(OTHER, "/bpm/task/toRejectToPrevious?taskId=" + approve).get("state").asInt());
		assertEquals(200, call(OTHER, "/bpm/task/toRejectStarter?taskId=" + approve).get("state").asInt());
		assertEquals(200, call(OTHER, "/bpm/task/toRejectToStart?taskId=" + approve).get("state").asInt());

		// A plain reject returns to apply with its last handler (apply:2). rejectToStarter hands
		// apply to the starter (apply:3). rejectToPrevious after the starter handled apply goes
		// back to that same executor 3.
		assertEquals("ok", action(OTHER, "reject", approve));
		assertEquals("apply:2", at(instId));
		action(USER, "agree", tasks(instId).get(0));
		assertEquals("ok", action(OTHER, "rejectToStarter", tasks(instId).get(0)));
		assertEquals("apply:3", at(instId));
		action(OTHER, "agree", tasks(instId).get(0));
		assertEquals("ok", action(USER, "rejectToPrevious", tasks(instId).get(0)));
		assertEquals("apply:3", at(instId));
		action(OTHER, "agree", tasks(instId).get(0));
		// rejectAsync returns at once, so the loop polls for up to about five seconds until apply
		// is open again.
		call(USER, "/bpm/task/rejectAsync", "{\"taskId\":\"" + tasks(instId).get(0) + "\"}");
		for (int i = 0; i < 50 && !at(instId).startsWith("apply"); i++) {
			Thread.sleep(100);
		}
		assertEquals("apply:3", at(instId));

		// rejectType forbidden is inserted after the org1 users, which places it on approve.
		deployDefinition("aNoReject", LEAVE_SETTING.replace("\"id\":\"org1\"}]", "\"id\":\"org1\"}],\"localProperties\":{\"rejectType\":\"forbidden\"}"));
		String forbidden = start(OTHER, "aNoReject", "data", "{\"days\":5}").get("variables").get("proInstId").asText();
		action(USER, "agree", tasks(forbidden).get(0));
		// Every synchronous reject variant fails with the forbidden message. The variant name
		// serves as the assertion's failure message.
		for (String reject : new String[] { "reject", "rejectToPrevious", "rejectToStarter" }) {
			assertTrue(action(OTHER, reject, tasks(forbidden).get(0)).contains("禁止驳回"), reject);
		}
		// The async call reports no refusal, so after a fixed wait the instance must still be at
		// approve with org1.
		call(OTHER, "/bpm/task/rejectToPreviousAsync", "{\"taskId\":\"" + tasks(forbidden).get(0) + "\"}");
		Thread.sleep(500);
		assertEquals("approve:org1", at(forbidden));
	}

	@Test
	void theHandlerTakesATaskBackUntilTheNextOneIsHandled() throws Exception {
		String instId = startLeave("aRevoke", 5);
		action(USER, "agree", tasks(instId).get(0));
		String approve = tasks(instId).get(0);
		// The starter has no task to take back from approve. USER, who agreed apply, revokes it
		// and gets apply back.
		assertTrue(action(OTHER, "revoke", approve).contains("没有可撤回的任务"));
		assertEquals("ok", action(USER, "revoke", approve));
		assertEquals("apply:2", at(instId));
		// The approval record of the withdrawn approve task is marked revoke.
		assertEquals("revoke", jdbcTemplate.queryForObject("SELECT STATUS_ FROM BPM_APPROVE WHERE TASK_ID_ = ?", String.class, approve));

		action(USER, "agree", tasks(instId).get(0));
		String next = tasks(instId).get(0);
		action(OTHER, "agree", next);
		// Once approve itself has been handled, apply can no longer be revoked, and the reply says
		// the task does not exist.
		assertTrue(action(USER, "revoke", next).contains("不存在"));

		String sign = startSign("aRevokeSign");
		// After one vote has been cast, the starter can no longer pull the vote node back. With no
		// votes cast, the same revoke returns the instance to draft:3.
		assertEquals("ok", action(USER, "agree", tasks(sign).get(1)));
		assertTrue(action(OTHER, "revoke", tasks(sign).get(0)).contains("不能撤回"));
		String unvoted = startSign("aRevokeSign");
		assertEquals("ok", action(OTHER, "revoke", tasks(unvoted).get(0)));
		assertEquals("draft:3", at(unvoted));
	}

	@Test
	void signVotesEndTheNodeByItsRule() throws Exception {
		String instId = startSign("aSign");
		List<String> votes = tasks(instId);
		// One vote task per user, each listing only its own executor.
		assertEquals("vote:1;vote:2;vote:3", at(instId));
		assertEquals(200, call(USER, "/bpm/task/getFormData?taskId=" + votes.get(1)).get("state").asInt());
		// agreeData on executor 1's task reports directHandlerSign, which matches the privilege in
		// the setting.
		assertTrue(call(ADMIN, "/bpm/task/agreeData", "{\"taskId\":\"" + votes.get(0) + "\",\"actionName\":\"agree\"}").get("variables").get("directHandlerSign").asBoolean());
		String defId = call(ADMIN, "/bpm/definition/getByDefKey?defKey=aSign").get("data").get("id").asText();
		assertEquals(200, call(OTHER, "/bpm/inst/startOutgoing", "{\"defId\":\"" + defId + "\",\"data\":\"{}\"}").get("state").asInt());
		// One agree and one oppose do not yet decide the node, so only executor 1's task stays
		// open. The admin's abandon then closes it and moves the instance to after.
		assertEquals("ok", action(USER, "agree", votes.get(1)));
		assertEquals("ok", action(OTHER, "oppose", votes.get(2)));
		assertEquals(1, tasks(instId).size());
		assertEquals("ok", action(ADMIN, "abandon", votes.get(0)));
		assertEquals("after:3", at(instId));
		// Rejecting from after reopens the vote with three new tasks. The first agree removes
		// executor 2's task, so index 1 then belongs to executor 3, and two agrees pass the node
		// without executor 1.
		assertEquals("ok", action(OTHER, "reject", tasks(instId).get(0)));
		assertEquals("vote:1;vote:2;vote:3", at(instId));
		assertEquals("ok", action(USER, "agree", tasks(instId).get(1)));
		assertEquals("ok", action(OTHER, "agree", tasks(instId).get(1)));
		assertEquals("after:3", at(instId));
		// The batch of executor 1's first vote task groups that round's three approvals, which
		// flowHistorySign returns.
		String batch = jdbcTemplate.queryForObject("SELECT BATCH_ FROM BPM_APPROVE WHERE TASK_ID_ = ?", String.class, votes.get(0));
		assertEquals(3, call(ADMIN, "/bpm/inst/flowHistorySign?batch=" + batch).get("data").size());

		String refused = startSign("aSign");
		// opposeBatch takes its task ids as one string and removes executor 2's task. Index 1 then
		// belongs to executor 3, whose async oppose makes two agrees impossible, so the loop waits
		// for after.
		call(USER, "/bpm/task/opposeBatch", "{\"taskIds\":\"" + tasks(refused).get(1) + "\"}");
		call(OTHER, "/bpm/task/opposeAsync", "{\"taskId\":\"" + tasks(refused).get(1) + "\"}");
		for (int i = 0; i < 50 && !at(refused).startsWith("after"); i++) {
			Thread.sleep(100);
		}
		assertEquals("after:3", at(refused));
		// The engine variable signResult_vote on the underlying engine instance records the
		// outcome as refuse.
		assertEquals("refuse", jdbcTemplate.queryForObject("SELECT TEXT_ FROM ACT_RU_VARIABLE WHERE NAME_ = 'signResult_vote' AND PROC_INST_ID_ ="
				+ " (SELECT BPMN_INST_ID_ FROM BPM_INST WHERE ID_ = ?)", String.class, refused));

		// The agent from USER to executor 1 exists only while this instance starts. USER's vote
		// task is therefore assigned to 1, giving assignees 1, 1 and 3.
		call(USER, "/bpm/agent/save", "{\"id\":\"signAgent\",\"delegatorId\":\"2\",\"agenterId\":\"1\",\"agentType\":\"part\",\"isEnabled\":\"Y\",\"agentDefs\":[{\"procDefKey\":\"aSign\"}]}");
		String delegated = startSign("aSign");
		call(USER, "/bpm/agent/remove?ids=signAgent");
		assertEquals(List.of("1", "1", "3"), jdbcTemplate.queryForList("SELECT ASSIGNEE_ID_ FROM BPM_TASK WHERE PROC_INST_ID_ = ? ORDER BY 1", String.class, delegated));
	}

	@Test
	void addSignGivesMoreUsersAVoteAndAPrivilegedVoteDecides() throws Exception {
		String instId = startSign("aAddSign");
		String adminTask = tasks(instId).get(0);
		// USER's add-sign is refused with state 61001. The admin adds executor 2 again, making
		// four vote tasks.
		assertEquals(61001, call(USER, "/bpm/task/doAddSignTask", "{\"taskId\":\"" + tasks(instId).get(1) + "\",\"addSignTaskUserId\":\"1\",\"messageType\":\"inner\"}").get("state").asInt());
		assertEquals("补签成功", call(ADMIN, "/bpm/task/doAddSignTask", "{\"taskId\":\"" + adminTask + "\",\"addSignTaskUserId\":\"2\",\"messageType\":\"inner\"}").get("message").asText());
		assertEquals(4, tasks(instId).size());
		assertEquals(200, call(ADMIN, "/bpm/task/toAddSignTask?taskId=" + adminTask).get("state").asInt());
		// A directHandlerSign agree from the privileged admin decides the vote alone and moves the
		// instance to after.
		call(ADMIN, "/bpm/task/agree", "{\"taskId\":\"" + adminTask + "\",\"directHandlerSign\":\"true\"}");
		assertEquals("after:3", at(instId));
	}

	@Test
	void triggeredFlowsStartFromTheNodesAction() throws Exception {
		deployDefinition("aTriggered", LEAVE_SETTING);
		// trigerFlows on apply maps the custom action alias launch to starting aTriggered.
		deployDefinition("aTrigger", LEAVE_SETTING.replace("{\"nodeId\":\"apply\",", "{\"nodeId\":\"apply\",\"trigerFlows\":[{\"action\":\"launch\",\"trigerFlowKey\":\"aTriggered\"}],"));
		String instId = start(OTHER, "aTrigger").get("variables").get("proInstId").asText();
		String body = "{\"taskId\":\"" + tasks(instId).get(0) + "\",\"actionName\":\"custom\",\"actionAlias\":\"launch\"}";
		// The sync and async triggers each start one aTriggered instance created by executor 2,
		// while the triggering task stays open at apply.
		assertEquals(200, call(USER, "/bpm/task/trigger", body).get("state").asInt());
		call(USER, "/bpm/task/triggerAsync", body);
		String count = "SELECT COUNT(*) FROM BPM_INST WHERE PROC_DEF_KEY_ = 'aTriggered' AND CREATE_BY_ = '2'";
		for (int i = 0; i < 50 && jdbcTemplate.queryForObject(count, Integer.class) < 2; i++) {
			Thread.sleep(100);
		}
		assertEquals(2, jdbcTemplate.queryForObject(count, Integer.class));
		assertEquals("apply:2", at(instId));
	}

	@Test
	void endingByHandMovesTheInstanceToHistory() throws Exception {
		String instId = startLeave("aEnd", 5);
		// At apply, USER's end view and the starter's end call are both refused, each with its own
		// state.
		assertEquals(61001, call(USER, "/bpm/task/toEndProcess?taskId=" + tasks(instId).get(0)).get("state").asInt());
		assertEquals(61005, call(OTHER, "/bpm/task/doEndProcess?taskId=" + tasks(instId).get(0)).get("state").asInt());
		action(USER, "agree", tasks(instId).get(0));
		String approve = tasks(instId).get(0);
		assertEquals(200, call(OTHER, "/bpm/task/toEndProcess?taskId=" + approve).get("state").asInt());
		// Ending from approve moves the instance to history as manualend and hides it from the
		// starter's query. A second end on the same task gets state 61002.
		assertEquals("终止流程成功", call(OTHER, "/bpm/task/doEndProcess?taskId=" + approve + "&endReason=不用了").get("message").asText());
		assertEquals("manualend", at(instId));
		assertEquals(61002, call(OTHER, "/bpm/task/doEndProcess?taskId=" + approve).get("state").asInt());
		assertFalse(call(OTHER, "/bpm/inst/query", request(1, 100)).toString().contains(instId));

		String toUser = startLeave("aEnd", 5);
		// nodeUsers passed with the agree assigns approve to executor 2 alone. The starter's end
		// view on that task is then refused.
		call(USER, "/bpm/task/agree", "{\"taskId\":\"" + tasks(toUser).get(0) + "\",\"nodeUsers\":\"[{\\\"nodeId\\\":\\\"approve\\\",\\\"executors\\\":[{\\\"id\\\":\\\"2\\\",\\\"type\\\":\\\"employee\\\"}]}]\"}");
		assertEquals("approve:2", at(toUser));
		assertEquals(61001, call(OTHER, "/bpm/task/toEndProcess?taskId=" + tasks(toUser).get(0)).get("state").asInt());
	}

	@Test
	void lockAssignAndSuspend() throws Exception {
		String instId = startLeave("aLock", 5);
		String taskId = tasks(instId).get(0);
		// USER's lock makes the admin's lock fail with a cause naming the holder. OTHER cannot
		// unlock, and after USER unlocks, lockUser reads empty.
		assertEquals(200, call(USER, "/bpm/task/lock?taskId=" + taskId).get("state").asInt());
		assertTrue(call(ADMIN, "/bpm/task/lock?taskId=" + taskId).get("cause").asText().contains("张三"));
		assertEquals("2", call(ADMIN, "/bpm/task/toStart?taskId=" + taskId).get("data").get("lockUser").asText());
		assertEquals(61001, call(OTHER, "/bpm/task/unlock?taskId=" + taskId).get("state").asInt());
		call(USER, "/bpm/task/unlock?taskId=" + taskId);
		assertEquals("", call(ADMIN, "/bpm/task/toStart?taskId=" + taskId).get("data").get("lockUser").asText());

		// assignee replaces the executors with the listed users, which show sorted as 1,3.
		call(ADMIN, "/bpm/task/assignee?taskId=" + taskId + "&userId=3,1");
		assertEquals("apply:1,3", at(instId));
		String other = startLeave("aLock", 1);
		// Suspending through task ids suspends their instances. Agreeing a suspended task fails
		// with 61004 until batchRecoverProcess resumes it.
		call(ADMIN, "/bpm/task/batchSuspendProcess?taskIds=" + taskId + "," + tasks(other).get(0));
		assertEquals("suspend", call(ADMIN, "/bpm/inst/get?id=" + other).get("data").get("status").asText());
		assertEquals(61004, call(OTHER, "/bpm/task/agree", "{\"taskId\":\"" + taskId + "\"}").get("state").asInt());
		call(ADMIN, "/bpm/task/batchRecoverProcess?taskIds=" + taskId + "," + tasks(other).get(0));
		assertEquals("ok", action(OTHER, "agree", taskId));
	}

	@Test
	void nodeApprovalExecutorsAndTheTasksImage() throws Exception {
		String instId = startLeave("aViews", 5);
		String bizKey = call(ADMIN, "/bpm/inst/get?id=" + instId).get("data").get("bizKey").asText();
		action(USER, "agree", tasks(instId).get(0));
		String approve = tasks(instId).get(0);
		// Approvals of a node can be found by bizKey or by a task id of the instance, and both
		// show USER's agree on apply.
		JsonNode approvals = call(OTHER, "/bpm/task/nodeApproval?bizKey=" + bizKey + "&nodeId=apply").get("data");
		assertEquals("张三", approvals.get("data").get(0).get("auditorName").asText());
		assertEquals("agree", call(OTHER, "/bpm/task/nodeApproval?taskId=" + approve + "&nodeId=apply").get("data").get("data").get(0).get("status").asText());
		String approvalId = jdbcTemplate.queryForObject("SELECT ID_ FROM BPM_APPROVE WHERE TASK_ID_ = ?", String.class, approve);
		// For the approval of the approve task, the node's executor list holds the configured
		// org1.
		JsonNode executors = call(OTHER, "/bpm/task/nodeExecutor?instId=" + instId + "&nodeId=approve&approvalId=" + approvalId).get("data");
		assertEquals("org1", executors.get("data").get(0).get("executor").asText());
		// canAct is true for the starter, who can handle approve, and false for the admin.
		assertTrue(call(OTHER, "/bpm/task/flowImage?taskId=" + approve).get("data").get("bpmDefLayout").get("canAct").asBoolean());
		assertFalse(call(ADMIN, "/bpm/task/flowImage?taskId=" + approve).get("data").get("bpmDefLayout").get("canAct").asBoolean());
	}
}
