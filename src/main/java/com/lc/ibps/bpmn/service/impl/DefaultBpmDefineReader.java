/*
 * Reads a process definition by id, parses its BPMN XML into node objects linked by their sequence
 * flows, merges the per-node settings stored as JSON, and caches the result. getBpmProcDefine is
 * the entry point: on a miss it loads the stored definition and calls build, which runs collect
 * recursively over the main process and embedded subprocesses and then wires incoming and outgoing
 * lists from the collected flows. The parsed BpmnModel is kept in a second map so diagram code can
 * read graphic positions, and remove clears both maps for an id. Every node query goes through
 * nodes, which throws when the definition is missing.
 */
package com.lc.ibps.bpmn.service.impl;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;
import javax.xml.stream.XMLInputFactory;

import org.activiti.bpmn.converter.BpmnXMLConverter;
import org.activiti.bpmn.model.Activity;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.CallActivity;
import org.activiti.bpmn.model.EndEvent;
import org.activiti.bpmn.model.ExclusiveGateway;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.FlowElementsContainer;
import org.activiti.bpmn.model.InclusiveGateway;
import org.activiti.bpmn.model.ParallelGateway;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.bpmn.model.SubProcess;
import org.activiti.bpmn.model.UserTask;
import org.springframework.stereotype.Service;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.model.define.DefaultBpmNodeDefine;
import com.lc.ibps.bpmn.model.define.DefaultBpmProcDefine;
import com.lc.ibps.bpmn.api.model.node.SignNodeDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;

/**
 * 流程模型：由发布用的 BPMN（bpmnXml）解析出节点与连线，再合并流程定义的设置。
 */
@Service
public class DefaultBpmDefineReader implements IBpmDefineReader {

	/**
	 * Built definitions keyed by the requested definition id; filled lazily by getBpmProcDefine
	 * and emptied per id by remove.
	 */
	private final Map<String, DefaultBpmProcDefine> cache = new ConcurrentHashMap<String, DefaultBpmProcDefine>();
	/**
	 * Parsed BPMN models keyed by the stored definition's id, written only by build, so a model
	 * exists only after its definition has been built.
	 */
	private final Map<String, BpmnModel> models = new ConcurrentHashMap<String, BpmnModel>();

	@Resource
	private BpmDefineRepository bpmDefineRepository;

	/**
	 * Returns null for an empty id or an id with no stored definition, so callers must check;
	 * otherwise the cached build is returned. A parse failure in build propagates as BaseException
	 * and nothing is cached. The unchecked cast is to the caller's chosen extend type over the
	 * stored DefaultBpmProcDefine.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T extends IBpmProcExtendDefine> IBpmProcDefine<T> getBpmProcDefine(String defId) {
		if (StringUtil.isEmpty(defId)) {
			return null;
		}
		DefaultBpmProcDefine procDefine = cache.get(defId);
		if (procDefine == null) {
			BpmDefinePo po = bpmDefineRepository.get(defId);
			if (po == null) {
				return null;
			}
			procDefine = build(po);
			cache.put(defId, procDefine);
		}
		return (IBpmProcDefine<T>) procDefine;
	}

	/** 解析后的 BPMN 模型（含图形位置）；定义不存在时为 null。 */
	public BpmnModel getBpmnModel(String defId) {
		// Calling getBpmProcDefine first means a cache miss builds the definition and thereby
		// fills models before it is read.
		return getBpmProcDefine(defId) == null ? null : models.get(defId);
	}

	/**
	 * Linear search by node id over all collected nodes, including those inside subprocesses; null
	 * when no node matches, while an unknown definition throws from nodes.
	 */
	@Override
	public IBpmNodeDefine getNode(String defId, String nodeId) {
		for (IBpmNodeDefine node : nodes(defId)) {
			if (node.getNodeId().equals(nodeId)) {
				return node;
			}
		}
		return null;
	}

	@Override
	public List<IBpmNodeDefine> findNode(String defId) {
		// Returns a copy so callers may change the list without touching the cached definition's
		// node list.
		return new ArrayList<IBpmNodeDefine>(nodes(defId));
	}

	/**
	 * Gives the nodes directly after the first start event found, or an empty list when there is
	 * none; for example start -> userTask1 yields [userTask1].
	 */
	@Override
	public List<IBpmNodeDefine> findStartNode(String defId) {
		IBpmNodeDefine start = getStartEvent(defId);
		return start == null ? new ArrayList<IBpmNodeDefine>() : new ArrayList<IBpmNodeDefine>(start.getOutgoingNodeList());
	}

	@Override
	public IBpmNodeDefine getStartEvent(String defId) {
		for (IBpmNodeDefine node : nodes(defId)) {
			if (NodeType.START.equals(node.getType())) {
				return node;
			}
		}
		return null;
	}

	@Override
	public void remove(String defId) {
		cache.remove(defId);
		models.remove(defId);
	}

	/**
	 * Shared by the node queries; turns a missing definition into a BaseException instead of
	 * returning null.
	 */
	private List<IBpmNodeDefine> nodes(String defId) {
		IBpmProcDefine<IBpmProcExtendDefine> procDefine = getBpmProcDefine(defId);
		if (procDefine == null) {
			throw new BaseException("流程定义不存在：" + defId);
		}
		return procDefine.getBpmnNodeDefines();
	}

	private DefaultBpmProcDefine build(BpmDefinePo po) {
		// Prefers bpmnXml and falls back to defXml when StringUtil reports bpmnXml as empty.
		String xml = StringUtil.isNotEmpty(po.getBpmnXml()) ? po.getBpmnXml() : po.getDefXml();
		BpmnModel model;
		try {
			// Any stream or conversion error is rethrown as BaseException carrying only its
			// message, so nothing is stored for this id.
			model = new BpmnXMLConverter().convertToBpmnModel(XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml)));
		} catch (Exception e) {
			throw new BaseException("BPMN 解析失败：" + e.getMessage());
		}
		// A document with no main process is rejected instead of producing a definition without
		// nodes.
		if (model.getMainProcess() == null) {
			throw new BaseException("BPMN 中没有流程：" + po.getDefKey());
		}
		// Missing settings yield a default extend define; otherwise JacksonUtil maps the JSON into
		// BpmProcExtendDefine.
		BpmProcExtendDefine extend = StringUtil.isEmpty(po.getSetting()) ? new BpmProcExtendDefine()
				: JacksonUtil.getDTO(po.getSetting(), BpmProcExtendDefine.class);
		// Indexes node settings by node id; a duplicate id keeps the later entry.
		Map<String, DefaultBpmNodeDefine> settings = new HashMap<String, DefaultBpmNodeDefine>();
		for (DefaultBpmNodeDefine node : extend.getNodes()) {
			settings.put(node.getNodeId(), node);
		}
		DefaultBpmProcDefine procDefine = new DefaultBpmProcDefine();
		procDefine.setProcDefineId(po.getId());
		procDefine.setProcDefineKey(po.getDefKey());
		procDefine.setName(po.getName());
		procDefine.setBpmProcExtendDefine(extend);
		Map<String, DefaultBpmNodeDefine> nodes = new HashMap<String, DefaultBpmNodeDefine>();
		List<SequenceFlow> flows = new ArrayList<SequenceFlow>();
		// Collects every node and flow first so each flow's endpoints are known before any
		// linking.
		collect(model.getMainProcess().getFlowElements(), settings, nodes, flows, procDefine);
		// Links each flow in both directions; a flow whose source or target is an element type
		// that collect skips leaves no link, so a path through such an element is broken in the
		// graph.
		for (SequenceFlow flow : flows) {
			DefaultBpmNodeDefine source = nodes.get(flow.getSourceRef());
			DefaultBpmNodeDefine target = nodes.get(flow.getTargetRef());
			if (source != null && target != null) {
				source.getOutgoingNodeList().add(target);
				target.getIncomingNodeList().add(source);
			}
		}
		// Stored here so getBpmnModel finds the model as soon as getBpmProcDefine returns.
		models.put(po.getId(), model);
		return procDefine;
	}

	/**
	 * Walks elements depth-first: sequence flows are set aside for linking, elements of unknown
	 * type are ignored, and each other element becomes a node appended to the definition and
	 * indexed by id. A SubProcess is added itself and then its inner elements, all sharing one
	 * flat id index.
	 */
	private void collect(Collection<FlowElement> elements, Map<String, DefaultBpmNodeDefine> settings, Map<String, DefaultBpmNodeDefine> nodes,
			List<SequenceFlow> flows, DefaultBpmProcDefine procDefine) {
		for (FlowElement element : elements) {
			if (element instanceof SequenceFlow) {
				flows.add((SequenceFlow) element);
				continue;
			}
			NodeType type = type(element);
			if (type == null) {
				continue;
			}
			DefaultBpmNodeDefine setting = settings.get(element.getId());
			// A sign task reuses the stored setting object when it already is a SignNodeDefine,
			// keeping its sign-specific fields; every other case starts from a new object of the
			// right class.
			DefaultBpmNodeDefine node = !NodeType.SIGNTASK.equals(type) ? new DefaultBpmNodeDefine()
					: setting instanceof SignNodeDefine ? setting : new SignNodeDefine();
			// Only users, buttons, form, local properties and trigger flows are copied onto a
			// newly made node, so any other field of the setting is not carried over.
			if (setting != null && node != setting) {
				node.setUsers(setting.getUsers());
				node.setButtons(setting.getButtons());
				node.setForm(setting.getForm());
				node.setLocalProperties(setting.getLocalProperties());
				node.setTrigerFlows(setting.getTrigerFlows());
			}
			// The BPMN id, name and derived type always override what the setting held, and each
			// node points back to its owning definition.
			node.setNodeId(element.getId());
			node.setName(element.getName());
			node.setType(type);
			node.setBpmProcDefine(procDefine);
			procDefine.getBpmnNodeDefines().add(node);
			nodes.put(node.getNodeId(), node);
			if (element instanceof SubProcess) {
				collect(((FlowElementsContainer) element).getFlowElements(), settings, nodes, flows, procDefine);
			}
		}
	}

	/**
	 * Maps a BPMN element to a node type; a user task with loop characteristics (multi-instance)
	 * counts as a sign task, and any unlisted element type returns null so collect skips it.
	 */
	private static NodeType type(FlowElement element) {
		if (element instanceof UserTask) {
			return ((Activity) element).getLoopCharacteristics() != null ? NodeType.SIGNTASK : NodeType.USERTASK;
		}
		if (element instanceof StartEvent) {
			return NodeType.START;
		}
		if (element instanceof EndEvent) {
			return NodeType.END;
		}
		if (element instanceof ExclusiveGateway) {
			return NodeType.EXCLUSIVEGATEWAY;
		}
		if (element instanceof InclusiveGateway) {
			return NodeType.INCLUSIVEGATEWAY;
		}
		if (element instanceof ParallelGateway) {
			return NodeType.PARALLELGATEWAY;
		}
		if (element instanceof SubProcess) {
			return NodeType.SUBPROCESS;
		}
		return element instanceof CallActivity ? NodeType.CALLACTIVITY : null;
	}
}
