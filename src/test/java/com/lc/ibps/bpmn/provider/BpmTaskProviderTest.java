/*
 * Drives the task endpoints end to end: listing and fetching tasks per user, building approval
 * page data, agreeing singly, in batches, asynchronously or through request parameters, saving
 * drafts, jumping to a chosen node, and the error states each action reports. startLeave deploys
 * the leave definition once per key and starts an instance as OTHER with a days value; task and
 * status then read the current task id and a "status@curNode" string that most assertions compare
 * against. In these tests an instance with days 5 or 9 goes on to approve after the first agree,
 * while days 1 or 2 ends.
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
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;

/**
 * 任务的列表、页面与处理：同意、完成、保存，以及同意至指定节点。
 */
class BpmTaskProviderTest extends ProviderTest {

	@Resource
	private JdbcTemplate jdbcTemplate;

	/** 以 days 启动一个 tKey 的实例（由李四发起，apply 节点张三处理），返回实例 id。 */
	private String startLeave(String key, int days) throws Exception {
		// Deploys once per key; the replace appends localProperties with jump types common, select
		// and free after the exact users block for employee 2, and String.replace leaves the
		// setting unchanged if that text is not found.
		if (call(ADMIN, "/bpm/definition/getByDefKey?defKey=" + key).get("data").isNull()) {
			deployDefinition(key, LEAVE_SETTING.replace("\"users\":[{\"type\":\"employee\",\"id\":\"2\"}]",
					"\"users\":[{\"type\":\"employee\",\"id\":\"2\"}],\"localProperties\":{\"jumpType\":\"common,select,free\"}"));
		}
		// days becomes the business data the gateway later evaluates.
		return start(OTHER, key, "data", "{\"days\":" + days + "}").get("variables").get("proInstId").asText();
	}

	/**
	 * Null once the instance has no task, such as after it ends; with several rows it returns
	 * whichever comes first.
	 */
	private String task(String instId) {
		List<String> ids = jdbcTemplate.queryForList("SELECT ID_ FROM BPM_TASK WHERE PROC_INST_ID_ = ?", String.class, instId);
		return ids.isEmpty() ? null : ids.get(0);
	}

	/**
	 * An ended instance has a null curNode, which asText renders as "null", giving "end@null".
	 */
	private String status(String instId) throws Exception {
		JsonNode inst = call(ADMIN, "/bpm/inst/get?id=" + instId).get("data");
		return inst.get("status").asText() + "@" + inst.get("curNode").asText();
	}

	@Test
	void listsShowEachUserHisTasks() throws Exception {
		String instId = startLeave("tList", 5);
		String taskId = task(instId);
		// USER (the candidate) and ADMIN see the task; OTHER, the starter, does not.
		assertTrue(call(USER, "/bpm/task/query", request(1, 100)).toString().contains(taskId));
		assertFalse(call(OTHER, "/bpm/task/query", request(1, 100)).toString().contains(taskId));
		assertTrue(call(ADMIN, "/bpm/task/query", request(1, 100)).toString().contains(taskId));
		assertEquals("张三", call(USER, "/bpm/task/query", request(1, 100, "Q^ID_^S", taskId)).get("data").get("dataResult").get(0).get("executorNames").asText());
		// OTHER can list USER's tasks by passing USER as the userId parameter.
		assertTrue(call(OTHER, "/bpm/task/queryByUserId", request(0, 0, "userId", USER)).toString().contains(taskId));
		assertEquals(instId, call(USER, "/bpm/task/get?id=" + taskId).get("data").get("procInstId").asText());
		assertEquals("approval", call(USER, "/bpm/task/doNext?taskId=" + taskId).get("data").get("actionEntry").asText());
		// toStart reports suspendState "1" for a running task.
		assertEquals("1", call(USER, "/bpm/task/toStart?taskId=" + taskId).get("data").get("suspendState").asText());

		// After agreeing, the next task (at approve) appears in OTHER's list.
		call(USER, "/bpm/task/agree", "{\"taskId\":\"" + taskId + "\"}");
		String approve = task(instId);
		assertTrue(call(OTHER, "/bpm/task/query", request(1, 100)).toString().contains(approve));
		// A bare task saved with procInstId "none" can be removed by ids, after which get returns
		// null data.
		call(ADMIN, "/bpm/task/save", "{\"id\":\"tSaved\",\"subject\":\"s\",\"procInstId\":\"none\"}");
		call(ADMIN, "/bpm/task/remove?ids=tSaved");
		assertTrue(call(ADMIN, "/bpm/task/get?id=tSaved").get("data").isNull());
	}

	@Test
	void taskPagesShowFormButtonsAndPaths() throws Exception {
		String instId = startLeave("tPage", 5);
		String taskId = task(instId);
		JsonNode form = call(USER, "/bpm/task/getFormData?taskId=" + taskId + "&actionEntry=approval").get("data");
		assertEquals("{\"days\":5}", form.get("boData").asText());
		assertTrue(form.get("buttons").toString().contains("agree"));
		assertFalse(form.get("attributes").get("isEnd").asBoolean());
		// An unknown task id answers with state 61002.
		assertEquals(61002, call(USER, "/bpm/task/getFormData?taskId=none").get("state").asInt());

		// A default common statement for agree, which toAgree and toAgreeDialog return as
		// defaultCommonStatment.
		call(USER, "/bpm/commonStatment/save", "{\"value\":\"可以\",\"action\":\"agree\",\"isDefault\":\"Y\"}");
		JsonNode toAgree = call(USER, "/bpm/task/toAgree?taskIds=" + taskId + "&actionName=agree").get("data");
		assertEquals("可以", toAgree.get("defaultCommonStatment").get("value").asText());
		// Two outgoing nodes from apply, and two users mapped to approve.
		assertEquals(2, toAgree.get("outgoingNodes").size());
		assertEquals(2, toAgree.get("allNodeDefUsersMapObject").get("approve").size());
		assertEquals("可以", call(USER, "/bpm/task/toAgreeDialog?taskIds=" + taskId + "&actionName=agree").get("data").get("defaultCommonStatment").get("value").asText());
		JsonNode paths = call(USER, "/bpm/task/agreeData", "{\"taskId\":\"" + taskId + "\",\"actionName\":\"agree\",\"busData\":\"{}\"}").get("variables");
		// "Y" because the jump types deployed by startLeave include free.
		assertEquals("Y", paths.get("jumpTypeFree").asText());
		assertEquals(2, paths.get("allNodeDefUsersMapObject").get("approve").size());
		// OTHER is not a candidate, so agreeData is refused with 61005.
		assertEquals(61005, call(OTHER, "/bpm/task/agreeData", "{\"taskId\":\"" + taskId + "\",\"actionName\":\"agree\"}").get("state").asInt());

		call(USER, "/bpm/task/agree", "{\"taskId\":\"" + taskId + "\"}");
		// At approve, OTHER's form comes with read-only permissions for all fields.
		assertEquals("{\"all\":\"read\"}", call(OTHER, "/bpm/task/getFormData?taskId=" + task(instId)).get("data").get("permissions").asText());
	}

	@Test
	void agreeFollowsTheGatewayUntilTheInstanceEnds() throws Exception {
		String instId = startLeave("tAgree", 5);
		call(USER, "/bpm/task/agree", "{\"taskId\":\"" + task(instId) + "\",\"opinion\":\"好\"}");
		assertEquals("running@approve", status(instId));
		call(OTHER, "/bpm/task/agree", "{\"taskId\":\"" + task(instId) + "\"}");
		assertEquals("end@null", status(instId));
		// Approval records ordered by ID_: the start, then one agree per task.
		assertEquals(List.of("start", "agree", "agree"), jdbcTemplate.queryForList("SELECT STATUS_ FROM BPM_APPROVE WHERE PROC_INST_ID_ = ? ORDER BY ID_", String.class, instId));

		// Reuses the tAgree deployment; with days 2 the first agree ends the instance.
		String shortLeave = startLeave("tAgree", 2);
		call(USER, "/bpm/task/agree", "{\"taskId\":\"" + task(shortLeave) + "\"}");
		assertEquals("end@null", status(shortLeave));
	}

	@Test
	void selectOrFreeJumpGoesToTheChosenNodeAndUsers() throws Exception {
		String instId = startLeave("tJump", 1);
		// nodeUsers is JSON carried as a string inside the body, so each \\\" in Java becomes \"
		// in the body and a quote once parsed; it sends a free jump to approve with executor 1.
		String nodeUsers = "[{\\\"nodeId\\\":\\\"approve\\\",\\\"jumpType\\\":\\\"free\\\",\\\"executors\\\":[{\\\"id\\\":\\\"1\\\",\\\"type\\\":\\\"employee\\\"}]}]";
		call(USER, "/bpm/task/agree", "{\"taskId\":\"" + task(instId) + "\",\"nodeUsers\":\"" + nodeUsers + "\"}");
		assertEquals("running@approve", status(instId));
		// The chosen executor 1 replaces the node's own users.
		assertEquals(List.of("1"), jdbcTemplate.queryForList("SELECT EXECUTOR_ FROM BPM_TASK_ASSIGN WHERE TASK_ID_ = ?", String.class, task(instId)));
		// The same payload rewritten to a select jump straight to end, agreed by ADMIN.
		call(ADMIN, "/bpm/task/agree", "{\"taskId\":\"" + task(instId) + "\",\"nodeUsers\":\"" + nodeUsers.replace("approve", "end").replace("free", "select") + "\"}");
		assertEquals("end@null", status(instId));
	}

	@Test
	void actionsAnswerTheirOwnErrorStates() throws Exception {
		String instId = startLeave("tErrors", 5);
		String taskId = task(instId);
		String agree = "{\"taskId\":\"" + taskId + "\"}";
		// Each error is cleared before the next: missing task 61002, non-candidate 61005, locked
		// 61003, suspended process 61004.
		assertEquals(61002, call(USER, "/bpm/task/agree", "{\"taskId\":\"missing\"}").get("state").asInt());
		assertEquals(61005, call(OTHER, "/bpm/task/agree", agree).get("state").asInt());
		call(ADMIN, "/bpm/task/lock?taskId=" + taskId);
		assertEquals(61003, call(USER, "/bpm/task/agree", agree).get("state").asInt());
		call(ADMIN, "/bpm/task/unlock?taskId=" + taskId);
		call(ADMIN, "/bpm/task/suspendProcess?taskId=" + taskId);
		assertEquals(61004, call(USER, "/bpm/task/agree", agree).get("state").asInt());
		call(ADMIN, "/bpm/task/recoverProcess?taskId=" + taskId);

		// While this validator holds taskId, agree answers 61006; processAfterInvoke releases it.
		IHandlerValidator<UniqueHandlerValidation> other = HandlerValidationUtil.createUniqueHandlerValidator2("流程任务", "同意", null, id -> id);
		other.validate(taskId);
		assertEquals(61006, call(USER, "/bpm/task/agree", agree).get("state").asInt());
		HandlerValidationUtil.processAfterInvoke(other);
		assertEquals(200, call(USER, "/bpm/task/agree", agree).get("state").asInt());
		// Once agreed the task no longer exists, so a repeat answers 61002.
		assertEquals(61002, call(USER, "/bpm/task/agree", agree).get("state").asInt());
	}

	@Test
	void batchesAndCompleteThroughARequest() throws Exception {
		String a = startLeave("tBatch", 1);
		String b = startLeave("tBatch", 1);
		// taskIds is comma separated; with days 1 both instances end.
		call(USER, "/bpm/task/agreeBatch", "{\"taskIds\":\"" + task(a) + "," + task(b) + "\",\"opinion\":\"批量\"}");
		assertEquals("end@null", status(a));
		assertEquals("end@null", status(b));

		String c = startLeave("tBatch", 1);
		String d = startLeave("tBatch", 5);
		// When OTHER's batch is refused with 61005, c stays at apply.
		assertEquals(61005, call(OTHER, "/bpm/task/completeBatch", request(0, 0, "taskIds", task(c) + "," + task(d), "actionName", "agree")).get("state").asInt());
		assertEquals("running@apply", status(c));
		// USER's batch ends c and moves d (days 5) to approve, where OTHER completes it.
		call(USER, "/bpm/task/completeBatch", request(0, 0, "taskIds", task(c) + "," + task(d), "actionName", "agree"));
		assertEquals("end@null", status(c));
		// bizKey is read while d is still running.
		String bizKey = call(USER, "/bpm/inst/get?id=" + d).get("data").get("bizKey").asText();
		// Data saved by complete keeps days 6 and drops the __form_opinion entry.
		call(OTHER, "/bpm/task/complete", request(0, 0, "taskId", task(d), "actionName", "agree", "opinion", "完成", "data", "{\"days\":6,\"__form_opinion\":{\"approval\":\"好\"}}"));
		assertEquals("end@null", status(d));
		assertEquals("{\"days\":6}", jdbcTemplate.queryForObject("SELECT DATA_ FROM BO_DATA WHERE ID_ = ?", String.class, bizKey));
	}

	@Test
	void asyncActionsFinishLater() throws Exception {
		String a = startLeave("tAsync", 1);
		String b = startLeave("tAsync", 1);
		String c = startLeave("tAsync", 1);
		String d = startLeave("tAsync", 1);
		// The async call answers at once with a message; the engine work finishes later.
		assertEquals("任务提交成功", call(USER, "/bpm/task/agreeAsync", "{\"taskId\":\"" + task(a) + "\"}").get("message").asText());
		call(USER, "/bpm/task/agreeBatchAsync", "{\"taskIds\":\"" + task(b) + "\"}");
		call(USER, "/bpm/task/completeAsync", request(0, 0, "taskId", task(c), "actionName", "agree"));
		call(USER, "/bpm/task/completeBatchAsync", request(0, 0, "taskIds", task(d), "actionName", "agree"));
		// Polls up to 50 times 100 ms until no tAsync rows remain in BPM_INST; running out of time
		// does not fail here, the history count below does.
		for (int i = 0; i < 50 && jdbcTemplate.queryForObject("SELECT COUNT(*) FROM BPM_INST WHERE PROC_DEF_KEY_ = 'tAsync'", Integer.class) > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(4, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM BPM_INST_HIS WHERE PROC_DEF_KEY_ = 'tAsync' AND STATUS_ = 'end'", Integer.class));
	}

	@Test
	void saveKeepsTheTaskWithItsDataAndOpinion() throws Exception {
		String instId = startLeave("tSave", 1);
		String taskId = task(instId);
		String data = "{\\\"days\\\":4,\\\"__form_opinion\\\":{\\\"approval\\\":\\\"再看看\\\"}}";
		// action/save keeps the same task, stores the opinion in BPM_APPROVE and the data without
		// __form_opinion.
		assertEquals("任务保存成功", call(USER, "/bpm/task/action/save", "{\"taskId\":\"" + taskId + "\",\"data\":\"" + data + "\"}").get("message").asText());
		assertEquals(taskId, task(instId));
		assertEquals("再看看", jdbcTemplate.queryForObject("SELECT OPINION_ FROM BPM_APPROVE WHERE TASK_ID_ = ?", String.class, taskId));
		String bizKey = call(USER, "/bpm/inst/get?id=" + instId).get("data").get("bizKey").asText();
		assertEquals("{\"days\":4}", jdbcTemplate.queryForObject("SELECT DATA_ FROM BO_DATA WHERE ID_ = ?", String.class, bizKey));
		call(USER, "/bpm/task/saveAsync", "{\"taskId\":\"" + taskId + "\",\"data\":\"{\\\"days\\\":6}\"}");
		// Waits until the async save has written days 6 to BO_DATA.
		for (int i = 0; i < 50 && !jdbcTemplate.queryForObject("SELECT DATA_ FROM BO_DATA WHERE ID_ = ?", String.class, bizKey).contains("6"); i++) {
			Thread.sleep(100);
		}
		// With days 6 saved, agree leads on to approve.
		call(USER, "/bpm/task/agree", "{\"taskId\":\"" + taskId + "\"}");
		assertEquals("running@approve", status(instId));
	}

	@Test
	void agreeToDestNodeMovesTheRecordsInstance() throws Exception {
		// Deployed unconditionally because tDest is started only in this test.
		deployDefinition("tDest", LEAVE_SETTING);
		JsonNode vars = start(OTHER, "tDest", "data", "{\"days\":9}").get("variables");
		String instId = vars.get("proInstId").asText();
		// Addresses the instance by its business data id (bizKey); %s takes the target node.
		String body = "{\"dataId\":\"" + vars.get("bizKey").asText() + "\",\"nodeId\":\"%s\",\"data\":\"{}\"}";
		// Sent with node "start"; the assertion below shows the instance still at apply.
		call(USER, "/bpm/taskSpec/agreeToDestNodeByData", String.format(body, "start"));
		// A missing dataId or an empty nodeId answers 61001, for the sync and async forms alike.
		assertEquals(61001, call(USER, "/bpm/taskSpec/agreeToDestNodeByData", "{\"nodeId\":\"approve\",\"data\":\"{}\"}").get("state").asInt());
		assertEquals(61001, call(USER, "/bpm/taskSpec/agreeToDestNodeByDataAsync", String.format(body, "")).get("state").asInt());
		assertEquals("running@apply", status(instId));
		call(USER, "/bpm/taskSpec/agreeToDestNodeByData", String.format(body, "approve"));
		assertEquals("running@approve", status(instId));

		JsonNode second = start(OTHER, "tDest", "data", "{\"days\":9}").get("variables");
		String secondBody = "{\"dataId\":\"" + second.get("bizKey").asText() + "\",\"nodeId\":\"approve\",\"data\":\"{}\"}";
		// The async form answers 200 at once, and the loop polls until the instance reaches
		// approve.
		assertEquals(200, call(USER, "/bpm/taskSpec/agreeToDestNodeByDataAsync", secondBody).get("state").asInt());
		for (int i = 0; i < 50 && !status(second.get("proInstId").asText()).endsWith("approve"); i++) {
			Thread.sleep(100);
		}
		assertEquals("running@approve", status(second.get("proInstId").asText()));
	}
}
