/*
 * Domain wrapper for reminder setting records that adds nothing to the inherited AbstractDomain
 * behaviour.
 */
package com.lc.ibps.bpmn.domain;

import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskReminderPo;

public class BpmTaskReminder extends AbstractDomain<BpmTaskReminderPo> {
}
