/*
 * Converts objects to and from JSON through one shared ObjectMapper, turning any Jackson failure
 * into a BaseException that keeps only the original message.
 */
package com.lc.ibps.base.core.util;

import java.text.SimpleDateFormat;
import java.util.List;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lc.ibps.base.core.exception.BaseException;

/**
 * JSON 转换。
 */
public class JacksonUtil {

	/**
	 * Unknown JSON properties are ignored instead of failing, and dates are written and read in
	 * the yyyy-MM-dd HH:mm:ss form.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

	public static String toJsonString(Object o) {
		try {
			return MAPPER.writeValueAsString(o);
		} catch (Exception e) {
			throw new BaseException(e.getMessage());
		}
	}

	public static <T> T getDTO(String json, Class<T> type) {
		try {
			return MAPPER.readValue(json, type);
		} catch (Exception e) {
			throw new BaseException(e.getMessage());
		}
	}

	public static <T> List<T> getDTOList(String json, Class<T> type) {
		try {
			// Builds a List-of-type target so each element is bound to the given class rather than
			// to a map.
			return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, type));
		} catch (Exception e) {
			throw new BaseException(e.getMessage());
		}
	}
}
