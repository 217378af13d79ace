/*
 * Replacement for the common server's desktop info box: an icon, a colour, a title (dataContent),
 * a link (url, alias), the figure shown (dataText), statistics settings and a message when the
 * figure could not be had.
 */
package com.lc.ibps.common.desktop.entity;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class Infobox {

	private String icon;
	private String color;
	private String dataContent;
	private String url;
	private String alias;
	private String dataText;
	private int statType;
	private int statStatus;
	private String statData;
	private String message;

	public Infobox(String icon, String color, String dataContent, String url, String alias, String dataText) {
		this.icon = icon;
		this.color = color;
		this.dataContent = dataContent;
		this.url = url;
		this.alias = alias;
		this.dataText = dataText;
	}
}
