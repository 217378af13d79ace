/*
 * A catch-all message converter that accepts every type and media type, but only when the current
 * servlet response is already committed, and then writes nothing. A handler that has already
 * streamed a file can therefore still return a result object without a second write. One example
 * is RequestUtil.downLoadFile, whose flushBuffer commits the response.
 */
package com.lc.ibps.base.web.util;

import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 接口已把文件写入响应（如导出）时，其返回结果不再写出。
 */
@Component
public class CommittedResponseConverter extends AbstractHttpMessageConverter<Object> {

	public CommittedResponseConverter() {
		super(MediaType.ALL);
	}

	@Override
	protected boolean supports(Class<?> clazz) {
		return true;
	}

	@Override
	public boolean canRead(Class<?> clazz, MediaType mediaType) {
		// Never used for request bodies, so readInternal is never reached through this converter's
		// own canRead check.
		return false;
	}

	@Override
	public boolean canWrite(Class<?> clazz, MediaType mediaType) {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		return attributes instanceof ServletRequestAttributes && ((ServletRequestAttributes) attributes).getResponse() != null
				&& ((ServletRequestAttributes) attributes).getResponse().isCommitted();
	}

	@Override
	protected Object readInternal(Class<? extends Object> clazz, HttpInputMessage inputMessage) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void writeInternal(Object body, HttpOutputMessage outputMessage) {
	}
}
