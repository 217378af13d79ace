/*
 * Replacement for the message server's client (the message server is another service of the suite
 * and cannot be had here). Only the members this project calls.
 */
package com.lc.ibps.message.server.api;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.mq.core.constants.MessageType;

public interface IMessageInfoService {

	/** 可用的消息类型。 */
	APIResult<MessageType[]> findMessageTypes();
}
