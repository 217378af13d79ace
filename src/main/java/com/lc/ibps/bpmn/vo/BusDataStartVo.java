/*
 * Lombok bean holding a data key, JSON data and a flow key.
 */
package com.lc.ibps.bpmn.vo;

import lombok.Getter;
import lombok.Setter;

/**
 * 由业务数据启动流程：数据主键（为空时新建）、数据（JSON）与流程 key。
 */
@Getter
@Setter
public class BusDataStartVo {

	private String pk;
	private String data;
	private String flowKey;
}
