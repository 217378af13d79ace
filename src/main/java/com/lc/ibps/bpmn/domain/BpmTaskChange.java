package com.lc.ibps.bpmn.domain;

import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskChangePo;

/**
 * 任务变更（转办、代理）。
 */
public class BpmTaskChange extends AbstractDomain<BpmTaskChangePo> {
}
