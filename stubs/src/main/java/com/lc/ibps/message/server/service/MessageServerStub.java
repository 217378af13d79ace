/*
 * Replacement for the message server: the message types it offers are those the suite defines.
 */
package com.lc.ibps.message.server.service;

import org.springframework.stereotype.Service;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.mq.core.constants.MessageType;
import com.lc.ibps.message.server.api.IMessageInfoService;

@Service
public class MessageServerStub implements IMessageInfoService {

	@Override
	public APIResult<MessageType[]> findMessageTypes() {
		APIResult<MessageType[]> result = new APIResult<MessageType[]>();
		result.setData(MessageType.values());
		return result;
	}
}
