/*
 * Replacement for the org server's user of a party (members of an org, role, position or group).
 */
package com.lc.ibps.org.party.persistence.entity;

public class DefaultPartyUserPo extends PartyUserPo {
}
