/*
 * Carries the inputs for a form permission lookup: form source, user id, form key and a map of
 * rights.
 */
package com.lc.ibps.api.form.vo;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 查询表单权限：表单来源、用户、表单 key，rights 中为 flowKey 与 nodeId。
 */
@Getter
@AllArgsConstructor
public class FormPermissionVo {

	private String formSource;
	private String userId;
	private String formKey;
	private Map<String, String> rights;
}
