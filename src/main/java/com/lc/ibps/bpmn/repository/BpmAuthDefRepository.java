/*
 * Spring repository for authorization process rows. BpmAuthRepository reads them by AUTH_ID_.
 */
package com.lc.ibps.bpmn.repository;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.domain.BpmAuthDef;
import com.lc.ibps.bpmn.persistence.entity.BpmAuthDefPo;

@Repository
public class BpmAuthDefRepository extends AbstractRepository<BpmAuthDefPo, BpmAuthDef> {
}
