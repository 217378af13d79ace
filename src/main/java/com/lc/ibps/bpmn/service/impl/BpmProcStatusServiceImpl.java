/*
 * Maps each node key of an instance to a display style built from that node's approval status and
 * the colour FlowStatusColorUtil gives that status. Rows are read oldest first, with ties on
 * creation time broken by ID_. A later record for the same key therefore overwrites an earlier
 * one, while the map keeps each key at the position of its first record.
 */
package com.lc.ibps.bpmn.service.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import com.lc.ibps.bpmn.api.model.image.FlowImageStyle;
import com.lc.ibps.bpmn.api.service.BpmProcStatusService;
import com.lc.ibps.bpmn.utils.FlowStatusColorUtil;

/**
 * 各节点的状态取该节点最近一条审批记录的状态（待审批的为 pending）。
 */
@Service
public class BpmProcStatusServiceImpl implements BpmProcStatusService {

	@Resource
	private JdbcTemplate jdbcTemplate;

	@Override
	public Map<String, FlowImageStyle> getProcInstStatus(String instId) {
		Map<String, FlowImageStyle> styles = new LinkedHashMap<String, FlowImageStyle>();
		jdbcTemplate.query("SELECT TASK_KEY_, STATUS_ FROM BPM_APPROVE WHERE PROC_INST_ID_ = ? ORDER BY CREATE_TIME_, ID_", rs -> {
			String status = rs.getString("STATUS_");
			styles.put(rs.getString("TASK_KEY_"), new FlowImageStyle(status, FlowStatusColorUtil.getColor(status)));
		}, instId);
		return styles;
	}
}
