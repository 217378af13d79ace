/*
 * Replacement for the form server's form-to-BO binding: a row of FORM_DEF (stubs-schema.sql).
 */
package com.lc.ibps.form.form.persistence.entity;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FormBoPo {

	private String formKey;
	private String boId;
}
