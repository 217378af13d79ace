/*
 * Lists three message channels, each with a short code from value() and a Chinese display label
 * from text().
 */
package com.lc.ibps.cloud.mq.core.constants;

/**
 * 消息类型。
 */
public enum MessageType {

	INNER("inner", "站内消息"),
	MAIL("mail", "邮件"),
	SMS("sms", "短信");

	private final String value;
	private final String text;

	MessageType(String value, String text) {
		this.value = value;
		this.text = text;
	}

	public String value() {
		return value;
	}

	public String text() {
		return text;
	}
}
