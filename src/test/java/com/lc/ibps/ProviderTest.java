package com.lc.ibps;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.charset.StandardCharsets;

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

	protected static final String ADMIN = "1";
	protected static final String USER = "2";
	protected static final String OTHER = "3";

	@Autowired
	protected MockMvc mvc;

	private final ObjectMapper mapper = new ObjectMapper();

	/** POST 一个 JSON 请求体，path 可带查询参数。 */
	protected JsonNode call(String user, String path, String body) throws Exception {
		String json = mvc.perform(post(path).header("X-User-Id", user).contentType(MediaType.APPLICATION_JSON).content(body == null ? "" : body))
				.andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
		return mapper.readTree(json);
	}

	protected JsonNode call(String user, String path) throws Exception {
		return call(user, path, null);
	}

	/** 查询请求：参数为 键, 值 交替。 */
	protected static String request(int pageNo, int limit, String... keyValues) {
		StringBuilder params = new StringBuilder();
		for (int i = 0; i < keyValues.length; i += 2) {
			params.append(i == 0 ? "" : ",").append("{\"key\":\"").append(keyValues[i]).append("\",\"value\":\"").append(keyValues[i + 1]).append("\"}");
		}
		return "{\"parameters\":[" + params + "]" + (pageNo > 0 ? ",\"requestPage\":{\"pageNo\":" + pageNo + ",\"limit\":" + limit + "}" : "") + "}";
	}
}
