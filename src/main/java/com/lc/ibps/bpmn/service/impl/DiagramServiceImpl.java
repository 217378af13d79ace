/*
 * Builds a diagram layout for a process definition from node positions in its parsed BPMN model,
 * and for a task also marks the current node and whether the user may act on it. Definition and
 * model both come from DefaultBpmDefineReader.
 */
package com.lc.ibps.bpmn.service.impl;

import javax.annotation.Resource;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.GraphicInfo;
import org.springframework.stereotype.Service;

import com.lc.ibps.bpmn.api.model.def.BpmDefLayout;
import com.lc.ibps.bpmn.api.model.def.BpmNodeLayout;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.service.DiagramService;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.PartyUtil;

@Service
public class DiagramServiceImpl implements DiagramService {

	@Resource
	private DefaultBpmDefineReader bpmDefineReader;
	@Resource
	private BpmTaskRepository bpmTaskRepository;

	@Override
	public BpmDefLayout getLayoutByDefId(BpmTaskPo task, String userId) {
		BpmDefLayout layout = getLayoutByDefId(task.getProcDefId());
		layout.setCurNodeId(task.getNodeId());
		layout.setCanAct(bpmTaskRepository.isCandidate(task.getId(), userId, PartyUtil.getGroupMap(userId)));
		return layout;
	}

	@Override
	public BpmDefLayout getLayoutByDefId(String defId) {
		// An unknown definition gives null.
		IBpmProcDefine<IBpmProcExtendDefine> procDefine = bpmDefineReader.getBpmProcDefine(defId);
		if (procDefine == null) {
			return null;
		}
		BpmnModel model = bpmDefineReader.getBpmnModel(defId);
		BpmDefLayout layout = new BpmDefLayout();
		layout.setDefId(defId);
		layout.setName(procDefine.getProcDefineKey());
		for (IBpmNodeDefine node : procDefine.getBpmnNodeDefines()) {
			// Nodes without graphic info in the model are left out of the layout.
			GraphicInfo info = model.getGraphicInfo(node.getNodeId());
			if (info == null) {
				continue;
			}
			BpmNodeLayout nodeLayout = new BpmNodeLayout();
			nodeLayout.setNodeId(node.getNodeId());
			nodeLayout.setName(node.getName());
			nodeLayout.setNodeType(node.getType());
			nodeLayout.setX(info.getX());
			nodeLayout.setY(info.getY());
			nodeLayout.setWidth(info.getWidth());
			nodeLayout.setHeight(info.getHeight());
			layout.getListLayout().add(nodeLayout);
			// Width and height grow to the farthest right and bottom edges over all nodes; for
			// example nodes at x=100, width=80 and x=300, width=100 give width 400.
			layout.setWidth(Math.max(layout.getWidth(), info.getX() + info.getWidth()));
			layout.setHeight(Math.max(layout.getHeight(), info.getY() + info.getHeight()));
		}
		return layout;
	}
}
