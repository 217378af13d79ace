/*
 * Saved opinion phrase owned by createBy. BpmCommonStatmentRepository filters on createBy, action
 * (null meaning any action), value and isDefault.
 */
package com.lc.ibps.bpmn.persistence.entity;

import java.util.Date;

import com.lc.ibps.base.framework.persistence.entity.AbstractPo;

import lombok.Getter;
import lombok.Setter;

/**
 * 常用语：用户在某个动作（action，空为任意动作）下的审批意见，isDefault 为 Y 的是该动作的默认常用语。
 */
@Getter
@Setter
public class BpmCommonStatmentPo extends AbstractPo {

	private static final long serialVersionUID = 1L;

	private String value;
	private String action;
	private String isDefault;
	private String createBy;
	private Date createTime;
}
