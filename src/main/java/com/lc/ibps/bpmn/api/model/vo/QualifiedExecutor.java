/*
 * A mutable bean for one candidate executor's type, id and display name. Both constructors exist,
 * so it can be built empty or in one step.
 */
package com.lc.ibps.bpmn.api.model.vo;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 任务的一个候选执行人：用户或组织实体（type 为 employee、org、role 等）。
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class QualifiedExecutor {

	private String type;
	private String executor;
	private String executorName;
}
