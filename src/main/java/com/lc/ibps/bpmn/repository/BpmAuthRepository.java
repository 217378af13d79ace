/*
 * Fills the display fields of authorization rows when the inherited buildInternal switch is on.
 * Owner names come from PartyUtil and process keys from BpmAuthDefRepository.
 */
package com.lc.ibps.bpmn.repository;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Repository;

import com.lc.ibps.base.framework.repository.AbstractRepository;
import com.lc.ibps.bpmn.domain.BpmAuth;
import com.lc.ibps.bpmn.persistence.entity.BpmAuthDefPo;
import com.lc.ibps.bpmn.persistence.entity.BpmAuthPo;
import com.lc.ibps.bpmn.utils.PartyUtil;

@Repository
public class BpmAuthRepository extends AbstractRepository<BpmAuthPo, BpmAuth> {

	@Resource
	private BpmAuthDefRepository bpmAuthDefRepository;

	/** 打开 buildInternal 开关时，填充列表显示的被授权人姓名与授权的流程 key。 */
	public void buildInternal(List<BpmAuthPo> list) {
		if (!isBuildInternal()) {
			return;
		}
		for (BpmAuthPo po : list) {
			List<String> names = new ArrayList<String>();
			// A null ownerIds gives an empty name list. Each id is trimmed first, so "u1, u2"
			// yields lookups for u1 and u2.
			for (String ownerId : po.getOwnerIds() == null ? new String[0] : po.getOwnerIds().split(",")) {
				names.add(PartyUtil.getFullname(ownerId.trim()));
			}
			List<String> defKeys = new ArrayList<String>();
			// One query per row. Keys are joined in the order the repository returns them.
			for (BpmAuthDefPo def : bpmAuthDefRepository.findByKey("AUTH_ID_", po.getId())) {
				defKeys.add(def.getDefKey());
			}
			po.setOwnerNames(String.join(",", names));
			po.setDefKeys(String.join(",", defKeys));
		}
	}
}
