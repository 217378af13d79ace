/*
 * Replacement for the org server's id list argument.
 */
package com.lc.ibps.org.vo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class IdKeyVo {

	private List<String> ids;
}
