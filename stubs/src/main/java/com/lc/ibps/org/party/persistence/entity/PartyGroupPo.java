/*
 * Replacement for the org server's user group: a PARTY_ENTITY row of party type group.
 */
package com.lc.ibps.org.party.persistence.entity;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PartyGroupPo {

	private String id;
	private String name;
}
