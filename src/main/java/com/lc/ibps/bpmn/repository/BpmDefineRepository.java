/*
 * Reads, guards and exports process definitions. The shared RIGHTS_SQL decides which definitions a
 * user may see, and rightsArgs supplies its five parameters in order. query, queryCount,
 * queryByFavorites and cannotDelete wrap it, adding their own trailing parameter where needed.
 * Other methods fetch versions by key, resolve a call activity's target through the engine's BPMN
 * model, and write each definition to a small XML file of EXPORT_FIELDS.
 */
package com.lc.ibps.bpmn.repository;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.CallActivity;
import org.activiti.bpmn.model.FlowElement;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.stereotype.Repository;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.lc.ibps.api.base.query.Direction;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.db.mybatis.domain.DefaultFieldSort;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.domain.BpmDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.service.impl.DefaultBpmDefineReader;

@Repository
public class BpmDefineRepository extends AbstractRepository<BpmDefinePo, BpmDefine> {

	/** 导出文件中的字段：元素名即属性名。 */
	public static final String[] EXPORT_FIELDS = { "defKey", "name", "description", "typeId", "defXml", "bpmnXml", "setting", "boCode", "boVersion" };

	/**
	 * 非超级管理员能看到的流程定义：自己创建的，或分管授权给他的流程（BPM_AUTH 的 OWNER_IDS_ 含他，
	 * 且 BPM_AUTH_DEF 的 RIGHTS_ 含 right；right 为空时任何授权都算）。
	 */
	private static final String RIGHTS_SQL = "SELECT D.* FROM BPM_DEFINE D WHERE ? = 'Y' OR D.CREATE_BY_ = ? OR D.DEF_KEY_ IN (SELECT AD.DEF_KEY_ FROM BPM_AUTH_DEF AD"
			+ " JOIN BPM_AUTH A ON A.ID_ = AD.AUTH_ID_ WHERE CONCAT(',', A.OWNER_IDS_, ',') LIKE CONCAT('%,', ?, ',%')"
			+ " AND (CAST(? AS VARCHAR) IS NULL OR CONCAT(',', AD.RIGHTS_, ',') LIKE CONCAT('%,', ?, ',%')))";

	/**
	 * Order matches the placeholders of RIGHTS_SQL: super flag, creator test, owner match, then
	 * the right twice (null test and LIKE). For user u1, not super, with right start: [N, u1, u1,
	 * start, start].
	 */
	private static Object[] rightsArgs(String userId, boolean isSuper, String right) {
		return new Object[] { isSuper ? "Y" : "N", userId, userId, right, right };
	}

	/** 用户能看到的流程定义；参数 rightType（如 start）不为空时为授权了该权限的。 */
	public List<BpmDefinePo> query(QueryFilter queryFilter, String userId, boolean isSuper) {
		// A null rightType makes the right check pass for any authorization, so every definition
		// authorized to the user is listed.
		return query(RIGHTS_SQL, queryFilter, rightsArgs(userId, isSuper, (String) queryFilter.getParams().get("rightType")));
	}

	public Integer queryCount(QueryFilter queryFilter, String userId, boolean isSuper) {
		return count(RIGHTS_SQL, queryFilter, rightsArgs(userId, isSuper, (String) queryFilter.getParams().get("rightType")));
	}

	/** 用户收藏的、能看到的流程定义，按收藏的顺序。 */
	public List<BpmDefinePo> queryByFavorites(QueryFilter queryFilter, String userId, boolean isSuper) {
		// Widens the five rights arguments to six. The favorites join's USER_ID_ placeholder
		// follows RIGHTS_SQL in the statement, so it takes the last slot.
		Object[] args = Arrays.copyOf(rightsArgs(userId, isSuper, (String) queryFilter.getParams().get("rightType")), 6);
		args[5] = userId;
		if (queryFilter.getFieldSortList().isEmpty()) {
			// Defaults to the user's favorite order through the FAVORITE_SN_ alias. The caller's
			// filter is modified.
			queryFilter.getFieldSortList().add(new DefaultFieldSort("FAVORITE_SN_", Direction.ASC));
		}
		return query("SELECT R.*, F.SN_ AS FAVORITE_SN_ FROM (" + RIGHTS_SQL + ") R JOIN BPM_DEFINE_FAVORITES F ON F.DEF_KEY_ = R.DEF_KEY_ AND F.USER_ID_ = ?",
				queryFilter, args);
	}

	/** 标出用户收藏了的流程定义。 */
	public void loadFavorites(List<BpmDefinePo> list, String userId) {
		// Fetches the key list once, then marks each row; rows whose key is absent get false
		// rather than null.
		List<String> keys = BpmDefine.favoriteKeys(userId);
		for (BpmDefinePo po : list) {
			po.setFavorites(keys.contains(po.getDefKey()));
		}
	}

	/** 各 key 的主版本。 */
	public BpmDefinePo getByDefKey(String defKey) {
		return findOne("DEF_KEY_ = ? AND IS_MAIN_ = 'Y'", defKey);
	}

	public BpmDefinePo getByDefId(String defId) {
		return get(defId);
	}

	/** 与 getByDefId 相同：XML 与设置总是一起读出。 */
	public BpmDefinePo getByDefId(String defId, boolean withXml) {
		return get(defId);
	}

	/** 一个 key 的全部版本，新版本在前。 */
	public List<BpmDefinePo> findByDefKey(String defKey) {
		return findBy("DEF_KEY_ = ? ORDER BY VERSION_ DESC", defKey);
	}

	/** 父流程中外部子流程节点所调用的流程（主版本）。 */
	public BpmDefinePo getCallActivity(String parentDefId, String parentNodeId, String tenantId) {
		BpmnModel model = AppUtil.getBean(DefaultBpmDefineReader.class).getBpmnModel(parentDefId);
		// A missing model or node, or a node that is not a CallActivity, yields null. The called
		// element is resolved by key to its current main version, not to a fixed version.
		FlowElement element = model == null ? null : model.getFlowElement(parentNodeId);
		return element instanceof CallActivity ? getByDefKey(((CallActivity) element).getCalledElement()) : null;
	}

	/** 非超级管理员只能删除自己创建的或授权了 delete 的流程定义，否则抛出异常并列出不能删除的。 */
	public void cannotDelete(QueryFilter queryFilter, String userId, boolean isSuper, String[] defIds) {
		List<String> forbidden = new ArrayList<String>();
		for (String defId : defIds) {
			// delete is passed as the right, so a super user or the creator passes, and anyone
			// else needs an authorization whose rights include delete. Ids with no row at all are
			// not reported.
			Object[] args = Arrays.copyOf(rightsArgs(userId, isSuper, "delete"), 6);
			args[5] = defId;
			if (jdbcTemplate.queryForObject("SELECT COUNT(*) FROM (" + RIGHTS_SQL + ") T_ WHERE ID_ = ?", Integer.class, args) == 0 && get(defId) != null) {
				forbidden.add(get(defId).getName());
			}
		}
		// Every id is checked before throwing, so the message names all refused definitions at
		// once. This method changes nothing.
		if (!forbidden.isEmpty()) {
			throw new BaseException("没有删除以下流程定义的权限：" + String.join(",", forbidden));
		}
	}

	/** 每个流程定义导出为目录下的一个 XML 文件。 */
	public void export(List<String> defIds, String dirPath) throws Exception {
		File dir = new File(dirPath);
		// Creates missing parent directories. An existing directory is reused, and files already
		// there under the same name are overwritten.
		dir.mkdirs();
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
		for (String defId : defIds) {
			BpmDefinePo po = get(defId);
			// An unknown id stops the export midway; files already written for earlier ids stay.
			if (po == null) {
				throw new BaseException("流程定义不存在：" + defId);
			}
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("bpmDefinition");
			doc.appendChild(root);
			BeanWrapper bean = PropertyAccessorFactory.forBeanPropertyAccess(po);
			for (String field : EXPORT_FIELDS) {
				Object value = bean.getPropertyValue(field);
				// Null properties are left out rather than written as empty elements. Non-null
				// values use toString, so boVersion 2 becomes the text 2.
				if (value != null) {
					root.appendChild(doc.createElement(field)).setTextContent(value.toString());
				}
			}
			// Each file is named after the definition key inside dir, so key leave gives
			// leave.xml.
			transformer.transform(new DOMSource(doc), new StreamResult(new File(dir, po.getDefKey() + ".xml")));
		}
	}
}
