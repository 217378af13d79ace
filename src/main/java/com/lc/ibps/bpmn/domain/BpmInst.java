/*
 * Domain operations on process instances: moving instances of given definitions to a category, and
 * deleting instances together with their engine instance, tasks, task assignments and approvals.
 * Deletion works through the Spring JdbcTemplate and issues one set of statements per id.
 */
package com.lc.ibps.bpmn.domain;

import java.util.List;

import org.activiti.engine.RuntimeService;
import org.springframework.jdbc.core.JdbcTemplate;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.repository.BpmInstRepository;

/**
 * 流程实例。
 */
public class BpmInst extends AbstractDomain<BpmInstPo> {

	/** 这些流程定义的记录改到分类 typeId 下。 */
	public void updateTypeIdByDefId(String typeId, List<String> defIds) {
		repository().updateByKeys("TYPE_ID_", typeId, "PROC_DEF_ID_", defIds);
	}

	/** 删除实例：引擎中的实例、任务、审批记录与实例本身（运行中的或历史的）。 */
	public void removeByIds(String[] ids) {
		JdbcTemplate jdbc = AppUtil.getBean(JdbcTemplate.class);
		for (String id : ids) {
			BpmInstPo inst = this.<BpmInstRepository>repository().get(id);
			// An id with no BPM_INST record, or one without an engine id, skips the engine call,
			// but its rows below are still deleted.
			if (inst != null && StringUtil.isNotEmpty(inst.getBpmnInstId())) {
				AppUtil.getBean(RuntimeService.class).deleteProcessInstance(inst.getBpmnInstId(), "remove");
			}
			// Dependent rows are deleted before the instance rows. The table names are fixed
			// literals and only the id is bound.
			for (String table : new String[] { "BPM_TASK", "BPM_TASK_ASSIGN", "BPM_APPROVE" }) {
				jdbc.update("DELETE FROM " + table + " WHERE PROC_INST_ID_ = ?", id);
			}
			jdbc.update("DELETE FROM BPM_INST WHERE ID_ = ?", id);
			// The same id is also removed from the history table, so both running and finished
			// instances are covered.
			jdbc.update("DELETE FROM BPM_INST_HIS WHERE ID_ = ?", id);
		}
	}
}
