/*
 * Resolves the executors configured on a process node and expands executor identities into a list
 * of users through the organization service. getByNode finds the instance to learn its definition
 * id, then reads the users configured on that node. extractUser calls the party user service once
 * per identity and fails the whole call on the first failed result.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.service.BpmIdentityService;
import com.lc.ibps.bpmn.model.define.DefaultBpmNodeDefine;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.org.api.IPartyUserService;
import com.lc.ibps.org.party.persistence.entity.DefaultPartyUserPo;

/**
 * 节点的执行人与把执行人展开为用户（经组织服务）。
 */
@Service
public class BpmIdentityServiceImpl implements BpmIdentityService, BpmIdentityExtractService {

	@Resource
	private IBpmDefineReader bpmDefineReader;
	@Resource
	private BpmInstRepository bpmInstRepository;
	@Resource
	private IPartyUserService partyUserService;

	@Override
	public List<BpmIdentity> getByNode(String procInstId, String nodeId, boolean extract) {
		// Only the running instance table is read, so an ended instance raises the not-found
		// error.
		IBpmProcInst inst = bpmInstRepository.get(procInstId);
		if (inst == null) {
			throw new BaseException("流程实例不存在：" + procInstId);
		}
		return findByDefIdNodeIdData(null, inst.getProcDefId(), procInstId, nodeId, false, false);
	}

	@Override
	public List<BpmIdentity> findByDefIdNodeIdData(String startUserId, String defId, String instId, String nodeId, boolean runtimePreview, boolean preview) {
		IBpmNodeDefine node = bpmDefineReader.getNode(defId, nodeId);
		// A fresh copy is returned, so callers can change the list without touching the node
		// definition; a missing node gives an empty list rather than null.
		return node == null ? new ArrayList<BpmIdentity>() : new ArrayList<BpmIdentity>(((DefaultBpmNodeDefine) node).getUsers());
	}

	@Override
	public List<Map<String, String>> extractUser(List<BpmIdentity> identities) {
		// Keyed by user id in insertion order. A user reached through several identities appears
		// once, at the position of first appearance, holding the map from the last identity that
		// returned them.
		Map<String, Map<String, String>> users = new LinkedHashMap<String, Map<String, String>>();
		for (BpmIdentity identity : identities) {
			APIResult<List<DefaultPartyUserPo>> result = partyUserService.findByParty(identity.getId(), identity.getType());
			if (result.isFailed()) {
				throw new BaseException(result.getCause());
			}
			for (DefaultPartyUserPo user : result.getData()) {
				Map<String, String> map = new LinkedHashMap<String, String>();
				map.put("id", user.getId());
				map.put("name", user.getFullname());
				// Every expanded user is tagged "employee", whatever the type of the identity that
				// produced it.
				map.put("type", "employee");
				users.put(user.getId(), map);
			}
		}
		return new ArrayList<Map<String, String>>(users.values());
	}
}
