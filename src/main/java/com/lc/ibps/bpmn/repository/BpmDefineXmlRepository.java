/*
 * Reads a process definition's ID_ and DEF_XML_ columns from BPM_DEFINE by id with a plain
 * JdbcTemplate query mapped through PoRowMapper.
 */
package com.lc.ibps.bpmn.repository;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.PoRowMapper;
import com.lc.ibps.bpmn.persistence.entity.BpmDefineXmlPo;

/**
 * 只读出流程定义的设计器 XML。
 */
@Repository
public class BpmDefineXmlRepository {

	@Resource
	private JdbcTemplate jdbcTemplate;

	public BpmDefineXmlPo get(String defId) {
		List<BpmDefineXmlPo> list = jdbcTemplate.query("SELECT ID_, DEF_XML_ FROM BPM_DEFINE WHERE ID_ = ?", new PoRowMapper<BpmDefineXmlPo>(BpmDefineXmlPo.class), defId);
		// An id with no row gives null rather than an exception; with several rows the first is
		// returned.
		return list.isEmpty() ? null : list.get(0);
	}
}
