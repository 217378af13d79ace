/*
 * Base for REST tests that drive the application through MockMvc. Each call is a POST with an
 * X-User-Id header naming the acting user, and the reply is parsed as JSON. The helpers build on
 * call: saveDefinition stores a definition from the leave.bpmn resource, and deployDefinition
 * saves it, optionally configures it and deploys it as ADMIN. start launches an instance, and
 * request renders the APIRequest JSON that the query endpoints expect.
 */
package com.lc.ibps;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 测试基类：以 X-User-Id 请求头调用 REST 接口，返回结果 JSON。所有测试共用一个应用上下文。
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class ProviderTest {

	/**
	 * User ids sent in X-User-Id. Subclasses act as ADMIN when they need rights over others' data,
	 * and use USER and OTHER as two ordinary users.
	 */
	protected static final String ADMIN = "1";
	protected static final String USER = "2";
	protected static final String OTHER = "3";

	@Autowired
	protected MockMvc mvc;

	protected final ObjectMapper mapper = new ObjectMapper();

	/** POST 一个 JSON 请求体，path 可带查询参数。 */
	protected JsonNode call(String user, String path, String body) throws Exception {
		// A null body is sent as an empty string. The reply is decoded as UTF-8 so Chinese
		// messages compare correctly.
		String json = mvc.perform(post(path).header("X-User-Id", user).contentType(MediaType.APPLICATION_JSON).content(body == null ? "" : body))
				.andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
		return mapper.readTree(json);
	}

	protected JsonNode call(String user, String path) throws Exception {
		return call(user, path, null);
	}

	/** 以 src/test/resources/leave.bpmn 保存一个流程定义（流程 id 改为 key），返回定义 id。 */
	protected String saveDefinition(String user, String key) throws Exception {
		// The text replace renames the process only where the XML contains exactly id="leave". The
		// new definition's id is then looked up by key because the reply from save is not read.
		String xml = new String(getClass().getResourceAsStream("/leave.bpmn").readAllBytes(), StandardCharsets.UTF_8).replace("id=\"leave\"", "id=\"" + key + "\"");
		Map<String, Object> po = new HashMap<String, Object>();
		po.put("defKey", key);
		po.put("name", key);
		po.put("defXml", xml);
		call(user, "/bpm/definition/save", mapper.writeValueAsString(po));
		return call(user, "/bpm/definition/getByDefKey?defKey=" + key).get("data").get("id").asText();
	}

	/** 保存并发布，返回发布后的定义 id。 */
	protected String deployDefinition(String key, String setting) throws Exception {
		// Every step runs as ADMIN. The setting, when given, is saved before deploy so the
		// deployed definition carries it.
		String defId = saveDefinition(ADMIN, key);
		if (setting != null) {
			call(ADMIN, "/bpm/definitionSetting/saveSettingVo", mapper.writeValueAsString(Map.of("defId", defId, "data", setting)));
		}
		call(ADMIN, "/bpm/definition/deploy?defId=" + defId);
		return defId;
	}

	/** 流程设置：全局表单 leaveForm、BO leave、变量 days，apply 节点由张三处理，approve 节点由研发部处理。 */
	protected static final String LEAVE_SETTING = "{\"globalForm\":{\"type\":\"inner\",\"formValue\":\"leaveForm\"},\"boDefine\":{\"key\":\"leave\",\"version\":1},"
			+ "\"variables\":[{\"key\":\"days\",\"dataType\":\"number\",\"defaultVal\":\"1\"}],\"nodes\":[{\"nodeId\":\"apply\",\"users\":[{\"type\":\"employee\",\"id\":\"2\"}]},"
			+ "{\"nodeId\":\"approve\",\"users\":[{\"type\":\"org\",\"id\":\"org1\"}]}]}";

	/** 启动一个实例，返回结果（变量中有 proInstId）。 */
	protected JsonNode start(String user, String defKey, String... keyValues) throws Exception {
		// defKey is appended after the caller's pairs, so start(USER, "leave", "days", "3") sends
		// days=3 and then defKey=leave. Page number 0 leaves paging out of the request.
		String[] params = java.util.Arrays.copyOf(keyValues, keyValues.length + 2);
		params[keyValues.length] = "defKey";
		params[keyValues.length + 1] = defKey;
		return call(user, "/bpm/inst/start", request(0, 0, params));
	}

	/** 查询请求：参数为 键, 值 交替。 */
	protected static String request(int pageNo, int limit, String... keyValues) {
		StringBuilder params = new StringBuilder();
		for (int i = 0; i < keyValues.length; i += 2) {
			params.append(i == 0 ? "" : ",").append("{\"key\":\"").append(keyValues[i]).append("\",\"value\":").append(quote(keyValues[i + 1])).append("}");
		}
		return "{\"parameters\":[" + params + "]" + (pageNo > 0 ? ",\"requestPage\":{\"pageNo\":" + pageNo + ",\"limit\":" + limit + "}" : "") + "}";
	}

	/**
	 * Jackson produces a quoted and escaped JSON string. Its checked exception is rethrown
	 * unchecked so that request needs no throws clause.
	 */
	private static String quote(String value) {
		try {
			return new ObjectMapper().writeValueAsString(value);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
}
