/*
 * Plain flags from a process's extended settings. Each one is false unless it is set.
 */
package com.lc.ibps.bpmn.api.model.define;

import lombok.Getter;
import lombok.Setter;

/**
 * 流程的扩展属性：是否允许转办、第一个节点是否由发起人选人、是否跳过第一个节点。
 */
@Getter
@Setter
public class BpmDefineAttributes {

	private boolean allowTransTo;
	private boolean firstNodeUserAssign;
	private boolean skipFirstNode;
}
