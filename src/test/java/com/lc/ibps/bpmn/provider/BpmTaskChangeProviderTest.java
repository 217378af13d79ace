/*
 * Exercises the task-change endpoints against a running provider: transferring a task to another
 * executor and cancelling that transfer, agent rules that redirect newly created tasks from a
 * delegator to an agent, and task reminders that the reminder job turns into notifications. Each
 * test starts instances through taskOf and checks results both in the HTTP responses and directly
 * in the BPM tables through the injected JdbcTemplate. Each test uses its own definition key.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.ProviderTest;

/**
 * 转办、代理与催办。
 */
class BpmTaskChangeProviderTest extends ProviderTest {

	/**
	 * Reads engine tables directly, so tests can assert on assignment and change rows that the
	 * endpoints do not return.
	 */
	@Resource
	private JdbcTemplate jdbcTemplate;

	/**
	 * Deploys only when getByDefKey answers with null data, so later calls with the same key reuse
	 * the deployment; the replace anchors on the "globalForm" key in LEAVE_SETTING to insert
	 * allowTransTo into extendAttributes. queryForObject needs exactly one task row for the new
	 * instance and throws on zero or several.
	 */
	private String taskOf(String user, String key) throws Exception {
		if (call(ADMIN, "/bpm/definition/getByDefKey?defKey=" + key).get("data").isNull()) {
			deployDefinition(key, LEAVE_SETTING.replace("\"globalForm\"", "\"extendAttributes\":{\"allowTransTo\":true},\"globalForm\""));
		}
		String instId = start(user, key).get("variables").get("proInstId").asText();
		return jdbcTemplate.queryForObject("SELECT ID_ FROM BPM_TASK WHERE PROC_INST_ID_ = ?", String.class, instId);
	}

	/**
	 * Executor ids of the task's candidates as the database returns them; assertions compare
	 * against one-element lists.
	 */
	private List<String> candidates(String taskId) {
		return jdbcTemplate.queryForList("SELECT EXECUTOR_ FROM BPM_TASK_ASSIGN WHERE TASK_ID_ = ?", String.class, taskId);
	}

	@Test
	void transferHandsTheTaskOverAndCancellingReturnsIt() throws Exception {
		String taskId = taskOf(OTHER, "cShift");
		// A false hiddenDelegate means the delegate action is shown to USER for this task.
		assertFalse(call(USER, "/bpm/taskChange/allowShfit?taskId=" + taskId).get("variables").get("hiddenDelegate").asBoolean());
		assertEquals(taskId, call(USER, "/bpm/taskChange/edit?taskId=" + taskId).get("data").get("taskId").asText());
		// Transfers the task to executor 3; afterwards the candidates are replaced by "3" alone.
		call(USER, "/bpm/taskChange/save", "{\"taskId\":\"" + taskId + "\",\"description\":\"出差\",\"changeAssigns\":[{\"executor\":\"3\"}]}");
		assertEquals(List.of("3"), candidates(taskId));
		assertTrue(call(OTHER, "/bpm/task/query", request(1, 100)).toString().contains(taskId));
		// A second transfer of the already transferred task is refused with state 61000.
		assertEquals(61000, call(USER, "/bpm/taskChange/save", "{\"taskId\":\"" + taskId + "\",\"changeAssigns\":[{\"executor\":\"1\"}]}").get("state").asInt());

		// The filter pair "Q^TASK_ID_^S" with taskId narrows the change list to this task, so
		// element 0 is the transfer just made.
		JsonNode change = call(USER, "/bpm/taskChange/query", request(1, 100, "Q^TASK_ID_^S", taskId)).get("data").get("dataResult").get(0);
		assertEquals("李四", change.get("executorNames").asText());
		assertEquals(1, call(USER, "/bpm/taskChange/queryCount", request(1, 100, "Q^TASK_ID_^S", taskId)).get("data").asInt());
		assertTrue(call(USER, "/bpm/taskChange/query2").get("data").toString().contains(taskId));
		String changeId = change.get("id").asText();
		assertEquals(1, call(USER, "/bpm/taskChange/get?id=" + changeId).get("data").get("changeAssigns").size());
		// OTHER's attempt to cancel USER's change is refused with 61000; USER's own call on the
		// next line succeeds.
		assertEquals(61000, call(OTHER, "/bpm/taskChange/setStatus?id=" + changeId).get("state").asInt());
		call(USER, "/bpm/taskChange/setStatus?id=" + changeId);
		// Cancelling restores the original candidate "2" and leaves the change record with status
		// "cancel".
		assertEquals(List.of("2"), candidates(taskId));
		assertEquals("cancel", call(USER, "/bpm/taskChange/get?id=" + changeId).get("data").get("status").asText());
		call(USER, "/bpm/taskChange/remove?id=" + changeId);
		assertTrue(call(USER, "/bpm/taskChange/get?id=" + changeId).get("data").isNull());
	}

	@Test
	void anEnabledAgentTakesTheTasksOfHisProcesses() throws Exception {
		// The first call deploys cAgent before the agent exists; its task is not checked.
		taskOf(OTHER, "cAgent");
		// A "part" agent: tasks of delegator 2 go to agent 1, only for the process keys in
		// agentDefs.
		call(USER, "/bpm/agent/save", "{\"id\":\"agentWork\",\"delegatorId\":\"2\",\"agenterId\":\"1\",\"agentType\":\"part\",\"isEnabled\":\"Y\",\"agentDefs\":[{\"procDefKey\":\"cAgent\"}]}");
		String taskId = taskOf(OTHER, "cAgent");
		assertEquals(List.of("1"), candidates(taskId));
		JsonNode task = call(ADMIN, "/bpm/task/get?id=" + taskId).get("data");
		assertEquals("agent", task.get("taskType").asText());
		assertEquals("2", task.get("ownerId").asText());
		// The redirect is also recorded as a BPM_TASK_CHANGE row of type "assignee", with owner 2
		// kept on the task.
		assertEquals("assignee", jdbcTemplate.queryForObject("SELECT CHANGE_TYPE_ FROM BPM_TASK_CHANGE WHERE TASK_ID_ = ?", String.class, taskId));

		// Once the agent is disabled, new tasks go back to executor 2.
		call(USER, "/bpm/agent/setEnable?id=agentWork&isEnabled=N");
		assertEquals(List.of("2"), candidates(taskOf(OTHER, "cAgent")));
		// Saving the same id turns it into a "condition" agent whose target (3) applies only when
		// days > 3.
		call(USER, "/bpm/agent/save", "{\"id\":\"agentWork\",\"delegatorId\":\"2\",\"agenterId\":\"1\",\"agentType\":\"condition\",\"isEnabled\":\"Y\","
				+ "\"conditions\":[{\"procDefKey\":\"cAgent\",\"condition\":\"${days > 3}\",\"agenterId\":\"3\"}]}");
		// Started without a days value, the condition does not match and the task stays with 2.
		assertEquals(List.of("2"), candidates(taskOf(OTHER, "cAgent")));
		String longLeave = start(OTHER, "cAgent", "data", "{\"days\":5}").get("variables").get("proInstId").asText();
		// Joined on instance id because only the instance id of this start is known.
		assertEquals(List.of("3"), jdbcTemplate.queryForList("SELECT A.EXECUTOR_ FROM BPM_TASK_ASSIGN A JOIN BPM_TASK T ON T.ID_ = A.TASK_ID_ WHERE T.PROC_INST_ID_ = ?",
				String.class, longLeave));
		call(USER, "/bpm/agent/remove?ids=agentWork");
	}

	@Test
	void remindersAreSentWhenDueAndNotAgainBeforeTheirInterval() throws Exception {
		String taskId = taskOf(OTHER, "cRemind");
		String defId = call(ADMIN, "/bpm/definition/getByDefKey?defKey=cRemind").get("data").get("id").asText();
		// Due at once (relativeTime 0) with a 60 interval; the second reminder, id "later", is due
		// after 600.
		call(ADMIN, "/bpm/taskReminder/save", "{\"procDefId\":\"" + defId + "\",\"nodeId\":\"apply\",\"relativeTime\":0,\"interval\":60,\"content\":\"快办\"}");
		call(ADMIN, "/bpm/taskReminder/save", "{\"id\":\"later\",\"procDefId\":\"" + defId + "\",\"nodeId\":\"apply\",\"relativeTime\":600}");
		assertEquals(2, call(ADMIN, "/bpm/taskReminder/findByDefIdAndNodeId?procDefId=" + defId + "&nodeId=apply").get("data").get("dataResult").size());
		// Asking for node approve returns that node's definition and three message types.
		JsonNode page = call(ADMIN, "/bpm/taskReminder/get?procDefId=" + defId + "&nodeId=approve").get("data");
		assertEquals("approve", page.get("bpmNodeDefs").get(0).get("nodeId").asText());
		assertEquals(3, page.get("messageTypes").size());

		// Two runs in a row yield exactly one notice: the first reminder is sent once and its
		// interval blocks a repeat, while "later" is not due yet.
		call(ADMIN, "/bpm/reminder/execute");
		call(ADMIN, "/bpm/reminder/execute");
		JsonNode notices = call(USER, "/bpm/operNotify/query", request(1, 100, "Q^TASK_ID_^S", taskId)).get("data").get("dataResult");
		assertEquals(1, notices.size());
		assertEquals("快办", notices.get(0).get("content").asText());
		// Removing by id leaves only the first reminder on apply.
		call(ADMIN, "/bpm/taskReminder/remove?id=later");
		assertEquals(1, call(ADMIN, "/bpm/taskReminder/findByDefIdAndNodeId?procDefId=" + defId + "&nodeId=apply").get("data").get("dataResult").size());
	}
}
