package com.lc.ibps.bpmn.api.constant;

/**
 * 会签节点上的特权：all 全部特权，direct 直接办理（一票决定会签结果），addSign 补签。
 */
public enum PrivilegeMode {
	/**
	 * This enum has no key field, so the constant names are the serialised form and renaming one
	 * changes it.
	 */
	ALL, DIRECT, ADD_SIGN
}
