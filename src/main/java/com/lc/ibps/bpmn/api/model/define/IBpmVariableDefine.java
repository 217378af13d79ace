package com.lc.ibps.bpmn.api.model.define;

/**
 * 流程变量定义：数据类型为 string、number、date 或 boolean。
 */
public interface IBpmVariableDefine {

	String getKey();

	String getDataType();

	/**
	 * BpmBoService converts matching business fields by this type before they become variables.
	 */
	Object getDefaultVal();
}
