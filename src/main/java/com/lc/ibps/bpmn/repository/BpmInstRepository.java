package com.lc.ibps.bpmn.repository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.base.framework.repository.PoRowMapper;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.domain.BpmInst;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;

/**
 * 流程实例：运行中的在 BPM_INST，已结束的在 BPM_INST_HIS。
 */
@Repository
public class BpmInstRepository extends AbstractRepository<BpmInstPo, BpmInst> {

	private static final String HIS = "SELECT * FROM BPM_INST_HIS";

	/** 非超级管理员只看到自己发起的实例。 */
	public List<BpmInstPo> query(QueryFilter queryFilter, String userId, boolean isSuper) {
		return query("SELECT * FROM " + table + " WHERE ? = 'Y' OR CREATE_BY_ = ?", queryFilter, isSuper ? "Y" : "N", userId);
	}

	public BpmInstPo getHistoryById(String id) {
		List<BpmInstPo> list = jdbcTemplate.query(HIS + " WHERE ID_ = ?", new PoRowMapper<BpmInstPo>(BpmInstPo.class), id);
		return list.isEmpty() ? null : list.get(0);
	}

	public BpmInstPo getByBpmnInstId(String bpmnInstId) {
		return findOne("BPMN_INST_ID_ = ?", bpmnInstId);
	}

	/** 这些实例中不是 userId 发起的（逗号连接）；都是时为空串。 */
	public String cannotDelete(QueryFilter queryFilter, String userId, String[] ids) {
		List<String> forbidden = new ArrayList<String>();
		for (String id : ids) {
			BpmInstPo inst = get(id) != null ? get(id) : getHistoryById(id);
			if (inst != null && !userId.equals(inst.getCreateBy())) {
				forbidden.add(StringUtil.isEmpty(inst.getSubject()) ? id : inst.getSubject());
			}
		}
		return String.join(",", forbidden);
	}

	/** 业务主键（与流程 key，为空时不限）对应的实例，运行中的优先。 */
	public IBpmProcInst getByDefKeyBizKey(String defKey, String bizKey) {
		String where = " WHERE BIZ_KEY_ = ?" + (StringUtil.isEmpty(defKey) ? "" : " AND PROC_DEF_KEY_ = ?") + " ORDER BY CREATE_TIME_ DESC";
		Object[] args = StringUtil.isEmpty(defKey) ? new Object[] { bizKey } : new Object[] { bizKey, defKey };
		List<BpmInstPo> list = jdbcTemplate.query("SELECT * FROM (SELECT * FROM BPM_INST UNION ALL " + HIS + ") T_" + where,
				new PoRowMapper<BpmInstPo>(BpmInstPo.class), args);
		return list.isEmpty() ? null : list.get(0);
	}

	/** 父实例链最顶端的实例。 */
	public IBpmProcInst getTopBpmProcInst(IBpmProcInst inst) {
		BpmInstPo top = (BpmInstPo) inst;
		while (top.getParentInstId() != null && get(top.getParentInstId()) != null) {
			top = get(top.getParentInstId());
		}
		return top;
	}

	public IBpmProcInst getInfoByBizKey(String bizKey) {
		return getByDefKeyBizKey(null, bizKey);
	}
}
