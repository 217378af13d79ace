/*
 * Holds a process's business object binding. version is an Integer, so it may be null.
 */
package com.lc.ibps.bpmn.api.model.node;

import lombok.Getter;
import lombok.Setter;

/**
 * 流程绑定的业务对象（BO）：编码、版本，以及数据是否存到表中（否则按实例以 JSON 保存）。
 */
@Getter
@Setter
public class ProcBoDefine {

	private String key;
	private Integer version;
	private boolean saveTable;
}
