/*
 * Holds a business-object definition's id, code, name and version as mutable properties.
 */
package com.lc.ibps.base.bo.persistence.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * 业务对象（BO）定义：编码与版本。
 */
@Getter
@Setter
public class BoDefPo {

	private String id;
	private String code;
	private String name;
	private Integer version;
}
