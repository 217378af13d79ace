/*
 * Comparison used by a column condition: equality, membership or non-membership.
 */
package com.lc.ibps.api.base.query;

/**
 * 查询条件的比较方式。
 */
public enum QueryOP {
	EQUAL, IN, NOTIN
}
