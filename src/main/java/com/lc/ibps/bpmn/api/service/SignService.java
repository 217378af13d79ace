package com.lc.ibps.bpmn.api.service;

import java.util.List;
import java.util.Map;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.core.entity.ResultMessage;
import com.lc.ibps.bpmn.api.constant.PrivilegeMode;
import com.lc.ibps.bpmn.api.model.node.SignNodeDefine;

/**
 * 会签：特权与补签。
 */
public interface SignService {

	/** 用户在会签节点上的特权。 */
	List<PrivilegeMode> getPrivilege(String userId, List<String> groupIds, SignNodeDefine signNode, Map<String, Object> variables, DataObjectModel dataObject);

	/** 为任务所在的会签节点补签这些用户。 */
	ResultMessage addSignTask(String userId, boolean isSuper, String taskId, String[] userIds, String[] messageTypes, String addReason);
}
