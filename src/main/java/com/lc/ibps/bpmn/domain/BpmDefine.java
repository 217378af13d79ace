/*
 * Domain for process definitions: a key groups versions, and one row per key is marked main.
 * Drafts are saved with designer XML. deploy sends the BPMN to the engine and, for an already
 * deployed definition, creates the next version row. Settings, trigger flows and favorites live in
 * side tables. save, removal, deploy and saveSetting evict the definition from the
 * IBpmDefineReader cache.
 */
package com.lc.ibps.bpmn.domain;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.activiti.engine.RepositoryService;
import org.activiti.engine.repository.Deployment;
import org.activiti.engine.repository.ProcessDefinition;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.model.define.DefaultBpmNodeDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmTrigerFlowPo;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.repository.BpmTrigerFlowRepository;

/**
 * 流程定义：保存、复制、删除、发布到引擎、导入、设置与收藏。
 */
public class BpmDefine extends AbstractDomain<BpmDefinePo> {

	private BpmDefineRepository repo() {
		return repository();
	}

	/**
	 * Looked up from the application context on each call, which lets the static helpers use it.
	 */
	private static JdbcTemplate jdbc() {
		return AppUtil.getBean(JdbcTemplate.class);
	}

	/**
	 * 新的定义为草稿、版本 1、主版本，key 不能与已有的重复；已有的定义只更新名称、描述、分类与 XML。
	 * 已发布的定义保留它发布时的 BPMN，改过的设计器 XML 到下次发布的新版本才生效。
	 */
	@Override
	public void save() {
		BpmDefinePo po = getData();
		BpmDefinePo exist = repo().get(po.getId());
		// A missing row means a new definition, whose key must be non-blank and unused by any
		// version.
		if (exist == null) {
			if (StringUtil.isBlank(po.getDefKey()) || !repo().findByDefKey(po.getDefKey()).isEmpty()) {
				throw new BaseException("流程定义key为空或已存在：" + po.getDefKey());
			}
			po.setStatus("draft");
			po.setVersion(1);
			po.setIsMain("Y");
			po.setBpmnDefId(null);
			po.setBpmnDeployId(null);
			po.setCreateBy(StringUtil.isEmpty(po.getCreateBy()) ? ContextUtil.getCurrentUserId() : po.getCreateBy());
			po.setCreateTime(new Date());
		} else {
			// Only non-null incoming values overwrite the stored ones.
			exist.setName(po.getName() == null ? exist.getName() : po.getName());
			exist.setDescription(po.getDescription() == null ? exist.getDescription() : po.getDescription());
			exist.setTypeId(po.getTypeId() == null ? exist.getTypeId() : po.getTypeId());
			exist.setDefXml(po.getDefXml() == null ? exist.getDefXml() : po.getDefXml());
			// The BPMN is replaced only while the definition has never been deployed (no engine
			// definition id); after deploy only the designer XML changes. The incoming BPMN is
			// preferred, then the incoming designer XML.
			if (StringUtil.isEmpty(exist.getBpmnDefId())) {
				exist.setBpmnXml(po.getBpmnXml() != null ? po.getBpmnXml() : po.getDefXml() != null ? po.getDefXml() : exist.getBpmnXml());
			}
			// Points this domain at the merged row, so super.save() writes it rather than the
			// incoming object.
			init(repo(), exist);
			po = exist;
		}
		// Falls back to the designer XML, so the definition has something to deploy.
		if (StringUtil.isEmpty(po.getBpmnXml())) {
			po.setBpmnXml(po.getDefXml());
		}
		po.setUpdateBy(ContextUtil.getCurrentUserId());
		po.setUpdateTime(new Date());
		super.save();
		// Eviction comes after the write, so the next read loads the saved row.
		AppUtil.getBean(IBpmDefineReader.class).remove(po.getId());
	}

	/** 以 newDefKey 复制一个新的草稿定义，BPMN 中流程的 id 也改为新 key。 */
	public void copy(String oldDefId, String newDefKey, String userId, String name, String typeId) {
		BpmDefinePo old = repo().get(oldDefId);
		if (old == null) {
			throw new BaseException("流程定义不存在：" + oldDefId);
		}
		// Clearing the id makes the copy a new row. The process id in both XMLs is rewritten so
		// the engine sees the new key.
		old.setId(null);
		old.setDefKey(newDefKey);
		old.setName(name == null ? old.getName() : name);
		old.setTypeId(typeId == null ? old.getTypeId() : typeId);
		old.setDefXml(replaceProcessId(old.getDefXml(), newDefKey));
		old.setBpmnXml(replaceProcessId(old.getBpmnXml(), newDefKey));
		old.setCreateBy(userId);
		repo().newInstance(old).save();
	}

	private static String replaceProcessId(String xml, String key) {
		// Replaces the id attribute of the first process element, with or without a namespace
		// prefix. Example: <bpmn:process id="leave" isExecutable="true"> with key "leave2" becomes
		// id="leave2". A null XML stays null.
		return xml == null ? null : xml.replaceFirst("(<(?:\\w+:)?process\\b[^>]*?\\sid=\")[^\"]*\"", "$1" + key + "\"");
	}

	/** 删除流程定义的全部版本与它们在引擎中的发布，以及收藏。 */
	public void removeByDefIds(String[] defIds) {
		RepositoryService repositoryService = AppUtil.getBean(RepositoryService.class);
		for (String defId : defIds) {
			BpmDefinePo po = repo().get(defId);
			// Ids with no row are skipped.
			if (po == null) {
				continue;
			}
			// Removing one id removes every version that shares its key.
			for (BpmDefinePo version : repo().findByDefKey(po.getDefKey())) {
				if (StringUtil.isNotEmpty(version.getBpmnDeployId())) {
					// Cascade deletion also removes the engine's instances and history for that
					// deployment.
					repositoryService.deleteDeployment(version.getBpmnDeployId(), true);
				}
				repo().delete(version.getId());
				AppUtil.getBean(IBpmDefineReader.class).remove(version.getId());
			}
			jdbc().update("DELETE FROM BPM_DEFINE_FAVORITES WHERE DEF_KEY_ = ?", po.getDefKey());
		}
	}

	public void updateDefineType(String typeId, List<String> defIds) {
		repo().updateByKeys("TYPE_ID_", typeId, "ID_", defIds);
	}

	/**
	 * 把 BPMN 发布到引擎：草稿成为已发布的主版本；已发布过的定义以它的设计器 XML 发布为同一 key 的新版本，新版本成为主版本，
	 * 旧版本的设计器 XML 回到它发布时的 BPMN。
	 */
	public void deploy() {
		BpmDefinePo po = getData();
		if (po == null) {
			throw new BaseException("流程定义不存在");
		}
		// An engine definition id means this row is already deployed. In the database, the row's
		// designer XML is reset to its deployed BPMN. This object keeps the edited XML and becomes
		// a new row with a new id.
		if (StringUtil.isNotEmpty(po.getBpmnDefId())) {
			jdbc().update("UPDATE BPM_DEFINE SET DEF_XML_ = BPMN_XML_ WHERE ID_ = ?", po.getId());
			po.setBpmnXml(po.getDefXml());
			po.setId(UniqueIdUtil.getId());
			// Example: with versions 1 and 2 stored, the new row gets version 3.
			po.setVersion(jdbc().queryForObject("SELECT MAX(VERSION_) FROM BPM_DEFINE WHERE DEF_KEY_ = ?", Integer.class, po.getDefKey()) + 1);
			po.setCreateTime(new Date());
		}
		RepositoryService repositoryService = AppUtil.getBean(RepositoryService.class);
		String xml = StringUtil.isNotEmpty(po.getBpmnXml()) ? po.getBpmnXml() : po.getDefXml();
		// The resource name must end in .bpmn20.xml for the engine to parse it as BPMN, e.g.
		// "leave.bpmn20.xml".
		Deployment deployment = repositoryService.createDeployment().name(po.getName()).addString(po.getDefKey() + ".bpmn20.xml", xml).deploy();
		// A null definition means the XML had no executable process, so the deployment is deleted
		// before the error is raised.
		ProcessDefinition processDefinition = repositoryService.createProcessDefinitionQuery().deploymentId(deployment.getId()).singleResult();
		if (processDefinition == null) {
			repositoryService.deleteDeployment(deployment.getId(), true);
			throw new BaseException("BPMN 中没有可执行的流程：" + po.getDefKey());
		}
		po.setBpmnDeployId(deployment.getId());
		po.setBpmnDefId(processDefinition.getId());
		po.setStatus("deploy");
		po.setIsMain("Y");
		po.setUpdateTime(new Date());
		// Every other row of the key loses main status before this one is saved as main.
		jdbc().update("UPDATE BPM_DEFINE SET IS_MAIN_ = 'N' WHERE DEF_KEY_ = ? AND ID_ <> ?", po.getDefKey(), po.getId());
		super.save();
		// Trigger flows are rebuilt from the settings under this row's id, which is new after a
		// redeploy.
		if (StringUtil.isNotEmpty(po.getSetting())) {
			saveTrigerFlows(po.getId(), JacksonUtil.getDTO(po.getSetting(), BpmProcExtendDefine.class));
		}
		AppUtil.getBean(IBpmDefineReader.class).remove(po.getId());
	}

	/** 导入导出的 XML 文件（目录下每个 .xml 一个流程定义），作为草稿。 */
	public void importBpm(String unzipDirPath, String userId) throws Exception {
		List<Path> files;
		// The walk is recursive and closed by try-with-resources; only paths ending in .xml count.
		try (Stream<Path> walk = Files.walk(new File(unzipDirPath).toPath())) {
			files = walk.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
		}
		if (files.isEmpty()) {
			throw new BaseException("导入文件中没有流程定义");
		}
		List<BpmDefinePo> list = new ArrayList<BpmDefinePo>();
		List<String> exists = new ArrayList<String>();
		for (Path file : files) {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getDocumentElement();
			BpmDefinePo po = new BpmDefinePo();
			BeanWrapper bean = PropertyAccessorFactory.forBeanPropertyAccess(po);
			// Each exported field name is looked up as an element anywhere in the file. The first
			// match's text is set through a BeanWrapper, which converts it to the property type;
			// absent elements leave the property unset.
			for (String field : BpmDefineRepository.EXPORT_FIELDS) {
				NodeList nodes = root.getElementsByTagName(field);
				if (nodes.getLength() > 0) {
					bean.setPropertyValue(field, nodes.item(0).getTextContent());
				}
			}
			po.setCreateBy(userId);
			list.add(po);
			if (!repo().findByDefKey(po.getDefKey()).isEmpty()) {
				exists.add(po.getDefKey());
			}
		}
		// All files are parsed and checked before any is saved, so one stored key aborts the whole
		// import. The message lists every clashing key.
		if (!exists.isEmpty()) {
			throw new BaseException("流程定义key已存在：" + String.join(",", exists));
		}
		for (BpmDefinePo po : list) {
			repo().newInstance(po).save();
		}
	}

	/** 保存设置：全局表单、业务对象、变量、扩展属性与各节点设置（BpmProcExtendDefine 的 JSON）。 */
	public void saveSetting(String defId, String data) {
		BpmDefinePo po = repo().get(defId);
		if (po == null) {
			throw new BaseException("流程定义不存在：" + defId);
		}
		BpmProcExtendDefine setting = JacksonUtil.getDTO(data, BpmProcExtendDefine.class);
		// The settings are parsed and re-serialised, so only what BpmProcExtendDefine maps is
		// stored.
		po.setSetting(JacksonUtil.toJsonString(setting));
		// The business object key and version are copied into their own columns; with no business
		// object, both are cleared.
		po.setBoCode(setting.getBoDefine() == null ? null : setting.getBoDefine().getKey());
		po.setBoVersion(setting.getBoDefine() == null ? null : setting.getBoDefine().getVersion());
		repo().update(po);
		saveTrigerFlows(defId, setting);
		AppUtil.getBean(IBpmDefineReader.class).remove(defId);
	}

	/** 设置中各节点的触发流程写入 BPM_TRIGER_FLOW。 */
	private static void saveTrigerFlows(String defId, BpmProcExtendDefine setting) {
		BpmTrigerFlowRepository repository = AppUtil.getBean(BpmTrigerFlowRepository.class);
		// All trigger flows of the definition are deleted, then rebuilt from each node's list with
		// ids cleared. Nodes without a list add none.
		repository.deleteByKey("DEF_ID_", defId);
		for (DefaultBpmNodeDefine node : setting.getNodes()) {
			for (BpmTrigerFlowPo flow : node.getTrigerFlows() == null ? new ArrayList<BpmTrigerFlowPo>() : node.getTrigerFlows()) {
				flow.setId(null);
				flow.setDefId(defId);
				flow.setNodeId(node.getNodeId());
				repository.newInstance(flow).save();
			}
		}
	}

	public void saveFavorites(String userId, String[] defIds) {
		List<String> keys = favoriteKeys(userId);
		for (String key : defKeys(defIds)) {
			if (!keys.contains(key)) {
				// New keys are appended with SN equal to the current count, e.g. 3 favorites give
				// SN 3. Keys already present, including ones added earlier in the same call, are
				// skipped.
				jdbc().update("INSERT INTO BPM_DEFINE_FAVORITES (ID_, USER_ID_, DEF_KEY_, SN_) VALUES (?, ?, ?, ?)", UniqueIdUtil.getId(), userId, key, keys.size());
				keys.add(key);
			}
		}
	}

	public void removeFavorites(String userId, String[] defIds) {
		for (String key : defKeys(defIds)) {
			// Deleting leaves gaps in SN; favoriteKeys still returns the right order, and
			// sortFavorites renumbers.
			jdbc().update("DELETE FROM BPM_DEFINE_FAVORITES WHERE USER_ID_ = ? AND DEF_KEY_ = ?", userId, key);
		}
	}

	/** 所列收藏上移（up）或下移（down）一位。 */
	public void sortFavorites(String userId, String sort, String[] defIds) {
		List<String> keys = favoriteKeys(userId);
		List<String> moving = defKeys(defIds);
		// Any value other than "down" means up.
		boolean up = !"down".equalsIgnoreCase(sort);
		if (!up) {
			// When the ids are listed top to bottom, reversing lets the lowest item move first, so
			// the item above it is not blocked.
			Collections.reverse(moving);
		}
		for (String key : moving) {
			int i = keys.indexOf(key);
			int j = up ? i - 1 : i + 1;
			// A neighbour that is also moving is never swapped, so a block moves as a unit or
			// stays. Example: [a,b,c,d] moving b,c up gives [b,c,a,d]; moving a,b up changes
			// nothing.
			if (i >= 0 && j >= 0 && j < keys.size() && !moving.contains(keys.get(j))) {
				Collections.swap(keys, i, j);
			}
		}
		// Every favorite is renumbered from 0 to n-1, which also closes gaps.
		for (int i = 0; i < keys.size(); i++) {
			jdbc().update("UPDATE BPM_DEFINE_FAVORITES SET SN_ = ? WHERE USER_ID_ = ? AND DEF_KEY_ = ?", i, userId, keys.get(i));
		}
	}

	/** 用户收藏的流程定义 key，按顺序。 */
	public static List<String> favoriteKeys(String userId) {
		// Copied into an ArrayList, so callers can add to and swap in the result.
		return new ArrayList<String>(jdbc().queryForList("SELECT DEF_KEY_ FROM BPM_DEFINE_FAVORITES WHERE USER_ID_ = ? ORDER BY SN_", String.class, userId));
	}

	private List<String> defKeys(String[] defIds) {
		List<String> keys = new ArrayList<String>();
		for (String defId : defIds) {
			BpmDefinePo po = repo().get(defId);
			if (po == null) {
				// An unknown id aborts with BaseException. The keys keep the order of the given
				// ids.
				throw new BaseException("流程定义不存在：" + defId);
			}
			keys.add(po.getDefKey());
		}
		return keys;
	}
}
