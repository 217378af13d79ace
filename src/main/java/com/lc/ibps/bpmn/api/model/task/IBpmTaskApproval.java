/*
 * Reads an approval record. auditorName has the only setter, so services can fill in the display
 * name after loading.
 */
package com.lc.ibps.bpmn.api.model.task;

import java.util.List;

import com.lc.ibps.bpmn.api.model.vo.QualifiedExecutor;

/**
 * 一条审批记录：谁（auditor）在哪个节点（taskKey）以什么动作（status）处理，意见，候选执行人。
 */
public interface IBpmTaskApproval {

	String getId();

	String getTaskKey();

	String getStatus();

	String getAuditor();

	void setAuditorName(String auditorName);

	List<QualifiedExecutor> getQualifiedExecutor();
}
