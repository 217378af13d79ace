/*
 * Drives the process-instance endpoints end to end against a running engine. Definitions are
 * deployed with the shared leave setting, and instances are started, drafted, queried, ended and
 * removed through HTTP calls. Results are checked both through the endpoints and directly in the
 * BPM and BO tables over JDBC. The Activiti task and runtime services are used where a test must
 * complete an engine task or confirm that an engine instance is gone. Each test deploys its own
 * definition key, so the key filters in one test never see instances from another.
 */
package com.lc.ibps.bpmn.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.annotation.Resource;

import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.fasterxml.jackson.databind.JsonNode;
import com.lc.ibps.ProviderTest;

class BpmInstProviderTest extends ProviderTest {

	/**
	 * Reads BPM_TASK, BPM_TASK_ASSIGN, BPM_INST and BO_DATA directly, so assertions do not depend
	 * on the endpoints being tested.
	 */
	@Resource
	private JdbcTemplate jdbcTemplate;
	@Resource
	private TaskService taskService;
	@Resource
	private RuntimeService runtimeService;

	/**
	 * Collects the executor ids assigned to every open task of the instance, sorted so a list
	 * comparison is stable. An instance with no open task yields an empty list, as after removal.
	 */
	private List<String> candidates(String instId) {
		return jdbcTemplate.queryForList("SELECT A.EXECUTOR_ FROM BPM_TASK_ASSIGN A JOIN BPM_TASK T ON T.ID_ = A.TASK_ID_ WHERE T.PROC_INST_ID_ = ? ORDER BY 1",
				String.class, instId);
	}

	@Test
	void startCreatesTheFirstTaskForTheNodeUsers() throws Exception {
		// With no node users in the request, the first task goes to the users configured for apply
		// in the leave setting; the test expects only executor 2. The posted data is stored as the
		// BO record whose id is the returned bizKey.
		String defId = deployDefinition("iStart", LEAVE_SETTING);
		JsonNode vars = start(OTHER, "iStart", "data", "{\"days\":5}").get("variables");
		String instId = vars.get("proInstId").asText();
		JsonNode inst = call(OTHER, "/bpm/inst/get?id=" + instId).get("data");
		assertEquals("running", inst.get("status").asText());
		assertEquals("apply", inst.get("curNode").asText());
		assertEquals(vars.get("bpmInstId").asText(), inst.get("bpmnInstId").asText());
		assertEquals(List.of("2"), candidates(instId));
		assertEquals("{\"days\":5}", jdbcTemplate.queryForObject("SELECT DATA_ FROM BO_DATA WHERE ID_ = ?", String.class, vars.get("bizKey").asText()));

		// Executors given in nodeUsers for the apply node replace the configured ones, so the only
		// candidate becomes executor 1.
		String chosen = start(OTHER, "iStart", "defId", defId, "nodeUsers", "[{\"nodeId\":\"apply\",\"executors\":[{\"id\":\"1\",\"type\":\"employee\"}]}]")
				.get("variables").get("proInstId").asText();
		assertEquals(List.of("1"), candidates(chosen));
		// An undeployed definition key is answered with state 61000 rather than an exception.
		assertEquals(61000, start(OTHER, "missingKey").get("state").asInt());
	}

	@Test
	void startAsyncReturnsAtOnceAndStartsLater() throws Exception {
		deployDefinition("iAsync", LEAVE_SETTING);
		// startAsync replies with its submitted message before the instance exists. The loop
		// therefore polls the running count every 100 ms, for at most about five seconds, until it
		// is non-zero.
		assertEquals("流程已提交", call(OTHER, "/bpm/inst/startAsync", request(0, 0, "defKey", "iAsync")).get("message").asText());
		String sql = "SELECT COUNT(*) FROM BPM_INST WHERE PROC_DEF_KEY_ = 'iAsync' AND STATUS_ = 'running'";
		for (int i = 0; i < 50 && jdbcTemplate.queryForObject(sql, Integer.class) == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(1, jdbcTemplate.queryForObject(sql, Integer.class));
	}

	@Test
	void aDraftIsContinuedByTheStart() throws Exception {
		deployDefinition("iDraft", LEAVE_SETTING);
		// A draft already has an instance id and a bizKey. Its form data carries the saved BO data
		// together with edit-all permissions.
		JsonNode draft = call(OTHER, "/bpm/inst/saveDraft", request(0, 0, "defKey", "iDraft", "data", "{\"days\":2}")).get("variables");
		String instId = draft.get("proInstId").asText();
		assertEquals("draft", call(OTHER, "/bpm/inst/get?id=" + instId).get("data").get("status").asText());
		JsonNode form = call(OTHER, "/bpm/inst/getFormData?defId=" + call(OTHER, "/bpm/definition/getByDefKey?defKey=iDraft").get("data").get("id").asText()
				+ "&proInstId=" + instId).get("data");
		assertEquals("{\"days\":2}", form.get("boData").asText());
		assertEquals("{\"all\":\"edit\"}", form.get("permissions").asText());

		// Starting with the draft's proInstId continues that instance instead of creating a new
		// one. The id and bizKey stay the same, and the status moves from draft to running.
		JsonNode started = start(OTHER, "iDraft", "proInstId", instId).get("variables");
		assertEquals(instId, started.get("proInstId").asText());
		assertEquals(draft.get("bizKey").asText(), started.get("bizKey").asText());
		assertEquals("running", call(OTHER, "/bpm/inst/get?id=" + instId).get("data").get("status").asText());
	}

	@Test
	void queryListsOpenInstancesOfTheUserByDefault() throws Exception {
		deployDefinition("iQuery", LEAVE_SETTING);
		String running = start(OTHER, "iQuery").get("variables").get("proInstId").asText();
		String draft = call(OTHER, "/bpm/inst/saveDraft", request(0, 0, "defKey", "iQuery")).get("variables").get("proInstId").asText();
		String others = start(USER, "iQuery").get("variables").get("proInstId").asText();
		// A row with an unrecognised status is inserted straight into BPM_INST. It must stay out
		// of the listing even though the query filters only on the key.
		jdbcTemplate.update("INSERT INTO BPM_INST (ID_, PROC_DEF_KEY_, STATUS_, CREATE_BY_) VALUES ('iQueryOdd', 'iQuery', 'unknown', '3')");

		// Without a status filter, OTHER sees only its own running and draft instances. USER's
		// instance is left out of OTHER's list, yet the admin query at the end does find it.
		String mine = call(OTHER, "/bpm/inst/query", request(1, 50, "Q^PROC_DEF_KEY_^S", "iQuery")).get("data").get("dataResult").toString();
		assertTrue(mine.contains(running) && mine.contains(draft) && !mine.contains(others) && !mine.contains("iQueryOdd"));
		// Adding a STATUS_ filter narrows the same listing to drafts only.
		String drafts = call(OTHER, "/bpm/inst/query", request(1, 50, "Q^PROC_DEF_KEY_^S", "iQuery", "Q^STATUS_^S", "draft")).get("data").toString();
		assertTrue(drafts.contains(draft) && !drafts.contains(running));
		assertTrue(call(ADMIN, "/bpm/inst/query", request(1, 50, "Q^PROC_DEF_KEY_^S", "iQuery")).toString().contains(others));
	}

	@Test
	void historyImagesAndEndedInstances() throws Exception {
		deployDefinition("iHistory", LEAVE_SETTING);
		JsonNode vars = start(OTHER, "iHistory", "data", "{\"days\":1}").get("variables");
		String instId = vars.get("proInstId").asText();
		// The history begins with a start record naming the starter, followed by a pending record
		// for the open apply task.
		JsonNode history = call(OTHER, "/bpm/inst/flowHistory", "{\"instId\":\"" + instId + "\"}").get("data");
		assertEquals("start", history.get(0).get("status").asText());
		assertEquals("李四", history.get(0).get("auditorName").asText());
		assertEquals("pending", history.get(1).get("status").asText());
		// For an unknown bizKey, the reply is state 300 when ignoreInstIdNull is set and state
		// 61000 when it is not.
		assertEquals(300, call(OTHER, "/bpm/inst/flowHistory", "{\"bizKey\":\"none\",\"ignoreInstIdNull\":true}").get("state").asInt());
		assertEquals(61000, call(OTHER, "/bpm/inst/flowHistory", "{\"bizKey\":\"none\"}").get("state").asInt());

		// The image XML is looked up by bizKey plus defKey. Its styleMap marks apply as pending,
		// and the XML keeps the definition key as the process id.
		JsonNode xml = call(OTHER, "/bpm/inst/flowImageXml?bizKey=" + vars.get("bizKey").asText() + "&defKey=iHistory").get("data");
		assertEquals("pending", xml.get("styleMap").get("apply").get("status").asText());
		assertTrue(xml.get("xml").asText().contains("id=\"iHistory\""));
		assertEquals(5, call(OTHER, "/bpm/inst/flowImage?id=" + instId).get("data").get("bpmDefLayout").get("listLayout").size());

		assertEquals("start", call(OTHER, "/bpm/inst/getActionStatus?bizKey=" + vars.get("bizKey").asText()).get("data").asText());
		// Completing the only engine task directly through TaskService, bypassing the task
		// endpoints, is enough for the BPM instance to report status end.
		taskService.complete(taskService.createTaskQuery().processInstanceId(vars.get("bpmInstId").asText()).singleResult().getId());
		JsonNode ended = call(OTHER, "/bpm/inst/get?id=" + instId).get("data");
		assertEquals("end", ended.get("status").asText());
		// An unknown bizKey returns a data object without an id, not null data.
		assertNull(call(OTHER, "/bpm/inst/getByDefKeyBizKey?defKey=iHistory&bizKey=none").get("data").get("id"));
		assertEquals(instId, call(OTHER, "/bpm/inst/getByDefKeyBizKey?defKey=iHistory&bizKey=" + vars.get("bizKey").asText()).get("data").get("id").asText());
		// apply is a user task, so it has no called sub-process history to list.
		assertEquals(0, call(OTHER, "/bpm/inst/flowHistoryCallSub?instId=" + instId + "&nodeId=apply").get("data").size());

		// iCallSub is the leave definition under another key, and both call activities of the
		// parent process below call it.
		deployDefinition("iCallSub", LEAVE_SETTING);
		String flows = "<sequenceFlow id='f1' sourceRef='start' targetRef='fork'/><sequenceFlow id='f2' sourceRef='fork' targetRef='callA'/>"
				+ "<sequenceFlow id='f3' sourceRef='fork' targetRef='callB'/><sequenceFlow id='f4' sourceRef='fork' targetRef='note'/><sequenceFlow id='f5' sourceRef='callA' targetRef='end'/>"
				+ "<sequenceFlow id='f6' sourceRef='callB' targetRef='end'/><sequenceFlow id='f7' sourceRef='note' targetRef='end'/>";
		// The parent forks in parallel to two call activities of iCallSub and to the user task
		// note. Starting it therefore creates two separate sub-instances.
		String parentXml = "<definitions xmlns='http://www.omg.org/spec/BPMN/20100524/MODEL' targetNamespace='t'><process id='iCall' isExecutable='true'><startEvent id='start'/>"
				+ "<parallelGateway id='fork'/><callActivity id='callA' calledElement='iCallSub'/><callActivity id='callB' calledElement='iCallSub'/><userTask id='note'/>"
				+ "<endEvent id='end'/>" + flows + "</process></definitions>";
		call(ADMIN, "/bpm/definition/save", mapper.writeValueAsString(java.util.Map.of("defKey", "iCall", "name", "iCall", "defXml", parentXml)));
		call(ADMIN, "/bpm/definition/deploy?defId=" + call(ADMIN, "/bpm/definition/getByDefKey?defKey=iCall").get("data").get("id").asText());
		String parent = start(OTHER, "iCall").get("variables").get("proInstId").asText();
		JsonNode callA = call(OTHER, "/bpm/inst/flowHistoryCallSub?instId=" + parent + "&nodeId=callA").get("data");
		JsonNode callB = call(OTHER, "/bpm/inst/flowHistoryCallSub?instId=" + parent + "&nodeId=callB").get("data");
		// Each call activity yields one group of sub-process history, and the two groups come from
		// different sub-instances. The user task note yields none.
		assertEquals(List.of(1, 1), List.of(callA.size(), callB.size()));
		assertFalse(callA.get(0).get(0).get("procInstId").equals(callB.get(0).get(0).get("procInstId")));
		assertEquals(0, call(OTHER, "/bpm/inst/flowHistoryCallSub?instId=" + parent + "&nodeId=note").get("data").size());
		// The form info of the ended leave instance still carries its BO data.
		assertTrue(call(OTHER, "/bpm/inst/instFormInfo?instId=" + instId).get("data").get("boData").asText().contains("days"));
	}

	@Test
	void startPagePreviewOfPathsAndUsers() throws Exception {
		// Inserts extendAttributes before globalForm so that the start skips the first node and
		// lets the starter assign users.
		String defId = deployDefinition("iPreview", LEAVE_SETTING.replace("\"globalForm\"", "\"extendAttributes\":{\"skipFirstNode\":true,\"firstNodeUserAssign\":true},\"globalForm\""));
		JsonNode toStart = call(OTHER, "/bpm/inst/toStart?defKey=iPreview").get("data");
		assertEquals("apply", toStart.get("nodeId").asText());
		assertTrue(toStart.get("firstNodeUserAssign").asBoolean());
		// For empty data, the preview marks approve as a selectable path and lists two candidate
		// users for it.
		JsonNode preview = call(OTHER, "/bpm/inst/startOutgoing", "{\"defId\":\"" + defId + "\",\"data\":\"{}\"}").get("variables");
		assertEquals("true", preview.get("nodeSupportSelectPath").get("approve").asText());
		JsonNode users = preview.get("outgoingNodesUsersMapObject").get("approve");
		assertEquals(2, users.size());
		assertEquals("张三", users.get(0).get("name").asText());
		// A task id that does not exist is answered with state 61000.
		assertEquals(61000, call(OTHER, "/bpm/inst/startOutgoing", "{\"taskId\":\"none\"}").get("state").asInt());

		// destination forces the approve path and nodeUsers picks executor 3. The history
		// therefore holds just the start and approve records, because apply was skipped.
		String chosen = start(OTHER, "iPreview", "destination", "approve", "nodeUsers", "[{\"nodeId\":\"approve\",\"executors\":[{\"id\":\"3\",\"type\":\"employee\"}]}]")
				.get("variables").get("proInstId").asText();
		assertEquals("approve", call(OTHER, "/bpm/inst/get?id=" + chosen).get("data").get("curNode").asText());
		assertEquals(List.of("3"), candidates(chosen));
		JsonNode history = call(OTHER, "/bpm/inst/flowHistory", "{\"instId\":\"" + chosen + "\"}").get("data");
		assertEquals(List.of("start", "approve"), List.of(history.get(0).get("taskKey").asText(), history.get(1).get("taskKey").asText()));
		assertEquals(2, history.size());
		// Without a destination, the path follows the data: 5 days stops at approve, while 1 day
		// ends the instance at once.
		String alongThePath = start(OTHER, "iPreview", "data", "{\"days\":5}").get("variables").get("proInstId").asText();
		assertEquals("approve", call(OTHER, "/bpm/inst/get?id=" + alongThePath).get("data").get("curNode").asText());
		String ended = start(OTHER, "iPreview", "data", "{\"days\":1}").get("variables").get("proInstId").asText();
		assertEquals("end", call(OTHER, "/bpm/inst/get?id=" + ended).get("data").get("status").asText());
		// A destination that is not a node of the definition fails with state 61000.
		assertEquals(61000, start(OTHER, "iPreview", "destination", "nowhere").get("state").asInt());
	}

	@Test
	void businessRecordsStartOnceEach() throws Exception {
		deployDefinition("iRecord", LEAVE_SETTING);
		// Two BO records are inserted directly so that startFlowFromList can start one instance
		// per record id.
		jdbcTemplate.update("INSERT INTO BO_DATA (BO_CODE_, ID_, VERSION_, DATA_) VALUES ('leave', 'recA', 1, '{\"days\":3}'), ('leave', 'recB', 1, '{\"days\":4}')");
		assertEquals("启动流程成功", call(OTHER, "/bpm/inst/startFlowFromList?ids=recA,recB&formKey=leaveForm&defKey=iRecord").get("message").asText());
		// recA already has an instance of this definition, so starting it again from the list is
		// refused.
		assertEquals(61000, call(OTHER, "/bpm/inst/startFlowFromList?ids=recA&formKey=leaveForm&defKey=iRecord").get("state").asInt());
		// Without a pk, the posted data is saved as a new record whose dataId becomes the bizKey
		// of the new instance. With pk recA the call is refused, which leaves exactly three
		// instances for the key.
		JsonNode edit = call(OTHER, "/bpm/inst/startFlowFromEdit", "{\"data\":\"{\\\"days\\\":9}\",\"flowKey\":\"iRecord\"}");
		String dataId = edit.get("variables").get("dataId").asText();
		assertFalse(call(OTHER, "/bpm/inst/getByDefKeyBizKey?defKey=iRecord&bizKey=" + dataId).get("data").isNull());
		assertEquals(61000, call(OTHER, "/bpm/inst/startFlowFromEdit", "{\"pk\":\"recA\",\"flowKey\":\"iRecord\"}").get("state").asInt());
		assertEquals(3, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM BPM_INST WHERE PROC_DEF_KEY_ = 'iRecord'", Integer.class));
	}

	@Test
	void onlyTheStarterOrASuperUserRemovesAnInstance() throws Exception {
		deployDefinition("iRemove", LEAVE_SETTING);
		JsonNode vars = start(OTHER, "iRemove").get("variables");
		String instId = vars.get("proInstId").asText();
		// A remove by USER, who did not start the instance, is refused with a permission message
		// and deletes nothing.
		assertTrue(call(USER, "/bpm/inst/remove?ids=" + instId).get("message").asText().contains("没有删除权限"));
		// The starter's remove deletes the BPM instance, the engine process instance and every
		// task assignment.
		call(OTHER, "/bpm/inst/remove?ids=" + instId);
		assertTrue(call(OTHER, "/bpm/inst/get?id=" + instId).get("data").isNull());
		assertNull(runtimeService.createProcessInstanceQuery().processInstanceId(vars.get("bpmInstId").asText()).singleResult());
		assertEquals(0, candidates(instId).size());
	}

	@Test
	void saveUpdatesTheInstance() throws Exception {
		// An instance saved with just these fields, and no definition behind its id, can be read
		// back by id.
		call(ADMIN, "/bpm/inst/save", "{\"id\":\"iSaved\",\"subject\":\"s\",\"status\":\"draft\",\"createBy\":\"1\"}");
		assertEquals("s", call(ADMIN, "/bpm/inst/get?id=iSaved").get("data").get("subject").asText());
	}
}
