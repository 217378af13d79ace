package com.lc.ibps.bpmn.api.service;

import java.util.List;
import java.util.Map;

import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;

/**
 * 审批历史（BPM_APPROVE）。
 */
public interface BpmApprovalService {

	/** 实例某节点的审批记录：data 为记录列表。 */
	Map<String, Object> getNodeApprovalMap(String instId, String nodeId);

	/** 填充 getNodeApprovalMap 结果中记录的审批人姓名。 */
	Map<String, Object> setApprovalerName(Map<String, Object> approvalMap);

	/** 实例的审批历史，按时间顺序，不含第一个节点被跳过的记录。 */
	List<IBpmTaskApproval> findApprovalHisIgnoreFirstSkip(String instId, String userId);

	/** 填充审批人姓名；withExecutors 为 true 时也填充候选执行人的姓名。 */
	List<IBpmTaskApproval> setAuditorInfo(List<IBpmTaskApproval> approvals, boolean withExecutors);

	/** 会签节点一个批次的投票。 */
	List<IBpmTaskApproval> findSignApprovalHis(String batch);

	/** 由某节点启动的各个子流程实例的审批历史。 */
	List<List<IBpmTaskApproval>> findCallSubApprovalHis(String procInstId, String nodeId);
}
