/*
 * Replacement for the common server's desktop favourites box: a key, a url and its data.
 */
package com.lc.ibps.common.desktop.entity;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Favorites {

	private String key;
	private String url;
	private Object data;
}
