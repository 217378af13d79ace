/*
 * Describes one business-object record: its id, its BO definition, its current JSON data, pending
 * JSON to merge in, and a version number.
 */
package com.lc.ibps.base.bo.model;

import com.lc.ibps.base.bo.persistence.entity.BoDefPo;

/**
 * 一条业务对象数据：所属 BO、数据 id 与数据（JSON）；newData 为待合并的新数据。
 */
public interface DataObjectModel {

	String getId();

	void setId(String id);

	BoDefPo getBoDef();

	void setBoDef(BoDefPo boDef);

	String getData();

	void setData(String data);

	String getNewData();

	void setNewData(String newData);

	int getVersion();
}
