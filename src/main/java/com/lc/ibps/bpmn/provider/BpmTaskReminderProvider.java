/*
 * Serves task reminder settings for a process-definition node: it lists them, gathers the data an
 * edit page needs, saves one setting and deletes several by id. Each method builds a fresh
 * APIResult and delegates to the reminder repository; the detail view also uses the definition
 * reader and the message service. Any exception is caught and recorded in that result with the
 * ERROR_BPMN_TASK code and text instead of being thrown. Callers must therefore inspect the result
 * state, because no exception reaches them.
 */
package com.lc.ibps.bpmn.provider;

import com.google.common.collect.Maps;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.bpmn.api.IBpmTaskReminderMgrService;
import com.lc.ibps.bpmn.api.IBpmTaskReminderService;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.domain.BpmTaskReminder;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskReminderPo;
import com.lc.ibps.bpmn.repository.BpmTaskReminderRepository;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.mq.core.constants.MessageType;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.message.server.api.IMessageInfoService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * <pre>
 * 描述：实体服务接口实现类
 * </pre>
 */
@Api(tags = "任务催办设置", value = "任务催办设置控制类")
@Service
public class BpmTaskReminderProvider extends GenericProvider implements IBpmTaskReminderService, IBpmTaskReminderMgrService {
	/**
	 * Used both for queries and as the factory of BpmTaskReminder domain objects, which perform
	 * the actual save and delete.
	 */
	@Resource
	private BpmTaskReminderRepository bpmTaskReminderRepository;
	@Resource
	private IBpmDefineReader bpmDefineReader;
	/**
	 * Only the detail view uses this, to offer the available message types in the reminder form.
	 */
	@Autowired
	private IMessageInfoService messageInfoService;

	@ApiOperation(value = "【任务催办设置】列表", notes = "【任务催办设置】列表数据")
	@Override
	public APIResult<APIPageList<BpmTaskReminderPo>> findByDefIdAndNodeId(
		@ApiParam(name = "procDefId", value = "procDefId", required = true) @RequestParam(name = "procDefId", required = true) String procDefId,
		@ApiParam(name = "nodeId", value = "nodeId", required = true) @RequestParam(name = "nodeId", required = true) String nodeId) {
		APIResult<APIPageList<BpmTaskReminderPo>> result = new APIResult<>();
		try {
			// The repository returns a plain list, so there is no paging; the whole list is then
			// wrapped in the page envelope the API contract requires.
			List<BpmTaskReminderPo> list = bpmTaskReminderRepository.findByDefIdAndNodeId(procDefId,nodeId);
			APIPageList<BpmTaskReminderPo> apiPageList = getAPIPageList(list);
			result.setData(apiPageList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "【任务催办设置】明细页面", notes = "根据id查询对象信息")
	@Override
	public APIResult<Map<String, Object>> get(
		@ApiParam(name = "procDefId", value = "procDefId", required = true) @RequestParam(name = "procDefId", required = true) String procDefId,
		@ApiParam(name = "nodeId", value = "nodeId", required = true) @RequestParam(name = "nodeId", required = true) String nodeId) {

		APIResult<Map<String, Object>> result = new APIResult<>();
		try {
			// Loads every node of the definition; the repository then returns the list that is
			// actually sent, computed from these nodes and the requested nodeId.
			List<IBpmNodeDefine> bpmNodeDefs = bpmDefineReader.findNode(procDefId);
			bpmNodeDefs = bpmTaskReminderRepository.wrapNodeForCurFirst(bpmNodeDefs, nodeId);
			APIResult<MessageType[]> messageTypeResult = messageInfoService.findMessageTypes();

			//返回的数据
			Map<String, Object> data = Maps.newHashMap();
			data.put("bpmNodeDefs", bpmNodeDefs);
			data.put("procDefId", procDefId);
			data.put("nodeId", nodeId);
			// Only the data part of the message-type result is stored; its success flag is not
			// consulted here.
			data.put("messageTypes", messageTypeResult.getData());

			result.setData(data);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}

		return result;
	}

	@ApiOperation(value = "保存信息", notes = "保存【任务催办设置】信息", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
	@Override
	public APIResult<Void> save(
		@ApiParam(name = "bpmTaskReminderPo", value = "保存的数据", required = true) @RequestBody(required = true) BpmTaskReminderPo bpmTaskReminderPo) {
		APIResult<Void> result = new APIResult<>();
			try {
				// Wraps the posted data in a domain object, and save() on that object persists it;
				// callers get the success message only if save returns normally.
				BpmTaskReminder bpmTaskReminder = bpmTaskReminderRepository.newInstance(bpmTaskReminderPo);
				bpmTaskReminder.save();
				result.setMessage("保存任务催办设置成功");
			} catch (Exception e) {
				setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
			}
		return result;
	}

	@ApiOperation(value = "批量删除", notes = "批量删除【任务催办设置】记录", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
	@Override
	public APIResult<Void> remove(@ApiParam(name = "id", value = "查询id", required = true) @RequestParam(name = "id", required = true) String[] ids) {
		APIResult<Void> result = new APIResult<>();
		try {
			// The no-argument instance acts only as a handle for deleteByIds; the ids come
			// straight from the request's id parameter array.
			BpmTaskReminder bpmTaskReminder = bpmTaskReminderRepository.newInstance();
			bpmTaskReminder.deleteByIds(ids);
			result.setMessage("删除任务催办设置成功");
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}

}
