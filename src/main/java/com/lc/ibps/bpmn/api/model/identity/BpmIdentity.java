package com.lc.ibps.bpmn.api.model.identity;

/**
 * 流程候选人：一个用户或一个组（组织、角色、岗位、用户组）。
 */
public interface BpmIdentity {

	String getId();

	String getType();
}
