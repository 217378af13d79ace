/*
 * Immutable request for creating business-object data from a BO key, a version and JSON data.
 */
package com.lc.ibps.base.bo.persistence.vo;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 由 BO 编码、版本与数据（JSON）创建业务对象数据。
 */
@Getter
@AllArgsConstructor
public class DataObjectVo {

	private String boKey;
	private Integer version;
	private String data;
}
