/*
 * Guards against concurrent processing of the same ids by claiming key:id tokens in one static set
 * shared by every instance in the JVM. validate claims what it can and reports the rest; release
 * gives back only this instance's claims, so callers release even when validate returned errors.
 */
package com.lc.ibps.base.framework.validation.handler.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;

/**
 * 唯一处理：一个对象在某处理（key）中被占用时，其他请求的校验报错，直到占用者释放。
 */
public class UniqueHandlerValidation implements IHandlerValidator<UniqueHandlerValidation> {

	private static final Set<String> HANDLING = ConcurrentHashMap.newKeySet();

	private final String name;
	private final String key;
	private final Function<String, String> messageFn;
	private final List<String> held = new ArrayList<String>();

	public UniqueHandlerValidation(String name, String key, Function<String, String> messageFn) {
		this.name = name;
		this.key = key;
		this.messageFn = messageFn;
	}

	@Override
	public HandlerValidationErrors validate(String... ids) {
		HandlerValidationErrors errors = new HandlerValidationErrors();
		for (String id : ids) {
			String token = key + ":" + id;
			// Set.add is atomic, so of two concurrent claims for one token exactly one succeeds;
			// an id repeated within one call fails its second claim.
			if (HANDLING.add(token)) {
				held.add(token);
			} else {
				// Ids claimed earlier in the same call stay held even when a later one fails.
				errors.add(name + "【" + messageFn.apply(id) + "】正在" + key + "，请勿重复提交");
			}
		}
		return errors;
	}

	@Override
	public void release() {
		HANDLING.removeAll(held);
		held.clear();
	}
}
