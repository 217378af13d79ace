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

@Service
public class DiagramServiceImpl implements DiagramService {

	@Resource
	private DefaultBpmDefineReader bpmDefineReader;

	@Override
	public BpmDefLayout getLayoutByDefId(String defId) {
		IBpmProcDefine<IBpmProcExtendDefine> procDefine = bpmDefineReader.getBpmProcDefine(defId);
		if (procDefine == null) {
			return null;
		}
		BpmnModel model = bpmDefineReader.getBpmnModel(defId);
		BpmDefLayout layout = new BpmDefLayout();
		layout.setDefId(defId);
		layout.setName(procDefine.getProcDefineKey());
		for (IBpmNodeDefine node : procDefine.getBpmnNodeDefines()) {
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
			layout.setWidth(Math.max(layout.getWidth(), info.getX() + info.getWidth()));
			layout.setHeight(Math.max(layout.getHeight(), info.getY() + info.getHeight()));
		}
		return layout;
	}
}
