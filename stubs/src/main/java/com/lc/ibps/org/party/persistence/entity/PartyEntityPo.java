/*
 * Replacement for the org server's party entity: a row of PARTY_ENTITY (stubs-schema.sql), or for
 * an org the user manages, the same org with party type orgManager.
 */
package com.lc.ibps.org.party.persistence.entity;

import com.lc.ibps.api.base.model.PartyEntity;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PartyEntityPo implements PartyEntity {

	private String id;
	private String name;
	private String partyType;
}
