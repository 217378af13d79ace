-- Tables of the replacements for the suite's other servers (org, form, common, message).
CREATE TABLE PARTY_USER (
	ID_ VARCHAR(64) PRIMARY KEY,
	ACCOUNT_ VARCHAR(64),
	FULLNAME_ VARCHAR(128),
	IS_SUPER_ VARCHAR(1)
);
