/*
 * Mutable holder implementing DataObjectModel; Lombok generates every getter and setter, including
 * getVersion for the int version.
 */
package com.lc.ibps.base.bo.model;

import com.lc.ibps.base.bo.persistence.entity.BoDefPo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DefaultDataObjectModel implements DataObjectModel {

	private String id;
	private BoDefPo boDef;
	private String data;
	private String newData;
	private int version;
}
