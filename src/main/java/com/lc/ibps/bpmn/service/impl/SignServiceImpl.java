/*
 * Answers which sign privileges a user holds on a sign node and adds sign tasks. getPrivilege
 * matches the node's privilege entries against the user id and group ids. addSignTask loads the
 * task, confirms its node is a sign node, and checks the add-sign privilege through getPrivilege
 * unless the caller is super. It then runs one BpmAddSignCmd per user inside a transaction.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.activiti.engine.ManagementService;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.lc.ibps.api.base.model.PartyEntity;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.core.entity.ResultMessage;
import com.lc.ibps.bpmn.api.constant.PrivilegeMode;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.SignNodeDefine;
import com.lc.ibps.bpmn.api.service.SignService;
import com.lc.ibps.bpmn.core.engine.BpmAddSignCmd;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.PartyUtil;
import com.lc.ibps.org.api.IPartyEntityService;

/**
 * 会签的特权（节点设置的 privileges：人员直接是该用户，或是他所在的组织实体）与补签（给会签再加上这些用户的任务）。
 */
@Service
public class SignServiceImpl implements SignService {

	@Resource
	private BpmTaskRepository bpmTaskRepository;
	@Resource
	private IBpmDefineReader bpmDefineReader;
	@Resource
	private ManagementService managementService;
	@Resource
	private IPartyEntityService partyEntityService;

	/**
	 * An identity of type employee matches on user id, and any other type matches when its id is
	 * in groupIds. A mode is added once per matching identity, so duplicates are possible. The
	 * mode string is upper-cased and resolved with valueOf, which throws for a name PrivilegeMode
	 * lacks.
	 */
	@Override
	public List<PrivilegeMode> getPrivilege(String userId, List<String> groupIds, SignNodeDefine signNode, Map<String, Object> variables, DataObjectModel dataObject) {
		List<PrivilegeMode> modes = new ArrayList<PrivilegeMode>();
		for (SignNodeDefine.SignPrivilege privilege : signNode.getPrivileges()) {
			for (BpmIdentity user : privilege.getUsers()) {
				if ("employee".equals(user.getType()) ? user.getId().equals(userId) : groupIds.contains(user.getId())) {
					modes.add(PrivilegeMode.valueOf(privilege.getMode().toUpperCase()));
				}
			}
		}
		return modes;
	}

	@Override
	@Transactional
	public ResultMessage addSignTask(String userId, boolean isSuper, String taskId, String[] userIds, String[] messageTypes, String addReason) {
		BpmTaskPo task = bpmTaskRepository.get(taskId);
		// A missing task and a node that is not a SignNodeDefine yield the same failure message.
		IBpmNodeDefine node = task == null ? null : bpmDefineReader.getNode(task.getProcDefId(), task.getNodeId());
		if (!(node instanceof SignNodeDefine)) {
			return new ResultMessage(ResultMessage.FAIL, "任务不存在或不是会签任务");
		}
		// Group ids are the ids of every party entity the user belongs to.
		List<String> groupIds = PartyUtil.partyToGroupId(new ArrayList<PartyEntity>(partyEntityService.findByUserId(userId).getData()));
		// Super users skip the check; anyone else needs ALL or ADD_SIGN among the matched modes.
		if (!isSuper && !getPrivilege(userId, groupIds, (SignNodeDefine) node, null, null).stream().anyMatch(mode -> mode == PrivilegeMode.ALL || mode == PrivilegeMode.ADD_SIGN)) {
			return new ResultMessage(ResultMessage.FAIL, "没有补签的权限");
		}
		// Runs one command per user through the Activiti ManagementService, in the order given,
		// within this method's transaction.
		for (String user : userIds) {
			managementService.executeCommand(new BpmAddSignCmd(taskId, user));
		}
		return new ResultMessage(ResultMessage.SUCCESS, "补签成功");
	}
}
