/*
 * Replacement for the org server's user entity: a row of PARTY_USER (stubs-schema.sql).
 */
package com.lc.ibps.org.party.persistence.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lc.ibps.api.base.model.User;

public class PartyUserPo implements User {

	private String id;
	private String account;
	private String fullname;
	private String isSuper;
	private String photo;

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	@JsonIgnore
	public String getUserId() {
		return id;
	}

	@Override
	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	@Override
	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public String getIsSuper() {
		return isSuper;
	}

	public void setIsSuper(String isSuper) {
		this.isSuper = isSuper;
	}

	@Override
	@JsonIgnore
	public boolean isSuper() {
		return "Y".equals(isSuper);
	}
}
