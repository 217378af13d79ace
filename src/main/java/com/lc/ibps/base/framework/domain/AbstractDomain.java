/*
 * Base for domain objects that wrap one Po and persist it through the repository that created
 * them; init must run before save or deleteByIds, which newInstance does.
 */
package com.lc.ibps.base.framework.domain;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import com.lc.ibps.base.framework.repository.AbstractRepository;

/**
 * 领域对象基类：由仓库的 newInstance 创建，持有它的 Po。
 */
public abstract class AbstractDomain<P extends AbstractPo> {

	private AbstractRepository<P, ?> repository;
	private P data;

	public void init(AbstractRepository<P, ?> repository, P data) {
		this.repository = repository;
		this.data = data;
	}

	public P getData() {
		return data;
	}

	@SuppressWarnings("unchecked")
	protected <R extends AbstractRepository<P, ?>> R repository() {
		return (R) repository;
	}

	/** 没有主键或主键不存在时新增，否则更新。 */
	public void save() {
		// A missing id is filled with a freshly generated id and the Po is inserted; an id not
		// found in the table is inserted as given, and a found id is updated.
		if (StringUtil.isEmpty(data.getId())) {
			data.setId(UniqueIdUtil.getId());
		} else if (repository.get(data.getId()) != null) {
			repository.update(data);
			return;
		}
		repository.create(data);
	}

	public void deleteByIds(String[] ids) {
		for (String id : ids) {
			repository.delete(id);
		}
	}
}
