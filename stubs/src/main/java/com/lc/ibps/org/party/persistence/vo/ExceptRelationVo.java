/*
 * Replacement for the org server's argument: a user and the relation types to leave out (such as
 * "under", the parties of subordinates).
 */
package com.lc.ibps.org.party.persistence.vo;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ExceptRelationVo {

	private String userId;
	private String[] exceptRelations;
}
