/*
 * Replacement for the common server's category: a row of SYS_TYPE (stubs-schema.sql).
 */
package com.lc.ibps.common.cat.persistence.entity;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TypePo {

	private String id;
	private String name;
}
