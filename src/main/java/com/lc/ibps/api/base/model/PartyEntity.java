/*
 * Describes an organizational party by its id, name and party type.
 */
package com.lc.ibps.api.base.model;

/**
 * 组织实体：组织（org）、组织负责人（orgManager，id 为所负责的组织）、角色（role）、岗位（position）或用户组（group）。
 */
public interface PartyEntity {

	String getId();

	String getName();

	String getPartyType();
}
