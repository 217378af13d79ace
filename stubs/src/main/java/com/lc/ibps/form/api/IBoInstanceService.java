/*
 * Replacement for the form server's BO-data client: BO data is kept as JSON per BO code and data id.
 * Only the members this project calls.
 */
package com.lc.ibps.form.api;

import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.vo.DataObjectVo;
import com.lc.ibps.cloud.entity.APIResult;

public interface IBoInstanceService {

	/** 由数据新建一条（未保存的）业务对象数据。 */
	APIResult<DataObjectModel> createDataObject(DataObjectVo vo);

	/** 读出一条业务对象数据；saveMode 为 table 或 instance，两者都按 BO 编码与数据 id 保存。 */
	APIResult<DataObjectModel> getDataObject(String saveMode, String dataId, String boCode, Integer version);

	/** 保存：已有的数据与新数据（newData，没有时为 data）按字段合并。 */
	APIResult<Void> mergeDataObject(DataObjectModel dataObject);
}
