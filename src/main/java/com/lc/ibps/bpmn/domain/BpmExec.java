/*
 * Domain wrapper for BpmExecPo records that adds nothing to the inherited AbstractDomain
 * behaviour.
 */
package com.lc.ibps.bpmn.domain;

import com.lc.ibps.base.framework.domain.AbstractDomain;
import com.lc.ibps.bpmn.persistence.entity.BpmExecPo;

public class BpmExec extends AbstractDomain<BpmExecPo> {
}
