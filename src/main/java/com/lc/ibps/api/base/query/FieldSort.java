/*
 * Pairs a column name with the direction to sort it in.
 */
package com.lc.ibps.api.base.query;

/**
 * 排序字段。
 */
public interface FieldSort {

	String getField();

	Direction getDirection();
}
