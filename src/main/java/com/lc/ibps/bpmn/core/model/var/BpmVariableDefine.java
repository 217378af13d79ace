/*
 * Describes a process variable (key, name, data type, default) and converts a text value to the
 * matching Java type.
 */
package com.lc.ibps.bpmn.core.model.var;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class BpmVariableDefine implements IBpmVariableDefine {

	private String key;
	private String name;
	private String dataType = "string";
	private Object defaultVal;

	/** 把文本值按数据类型转为变量值；空文本为 null。 */
	public static Object getValue(String dataType, String value) {
		if (StringUtil.isEmpty(value)) {
			return null;
		}
		// A null data type is treated as string, and unknown types return the text unchanged.
		switch (dataType == null ? "string" : dataType) {
		case "number":
			// Example: "42" gives Long 42 and "3.5" gives Double 3.5. Text that is not a number
			// throws NumberFormatException.
			return value.contains(".") ? (Object) Double.valueOf(value) : (Object) Long.valueOf(value);
		case "boolean":
			// Only "true", in any letter case, gives true; any other text gives false.
			return Boolean.valueOf(value);
		case "date":
			try {
				// Values longer than 10 characters use the date-time pattern and shorter ones the
				// date-only pattern. A parse failure becomes BaseException.
				return new SimpleDateFormat(value.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(value);
			} catch (ParseException e) {
				throw new BaseException("日期格式错误：" + value);
			}
		default:
			return value;
		}
	}
}
