/*
 * Exposes one operation that runs the process reminder job on demand by delegating to the injected
 * ReminderDomain. A successful run returns an empty result with no message set. Any exception is
 * reported through setExceptionResult with the ERROR_BPMN_TASK code and text rather than passed on
 * to the caller.
 */
package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.bpmn.api.IBpmReminderService;
import com.lc.ibps.bpmn.job.ReminderDomain;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 *
 * <pre>
 * 描述：流程催办 服务交互类
 * </pre>
 */
@Api(tags = "流程催办", value = "流程催办")
@Service
public class BpmReminderProvider extends GenericProvider implements IBpmReminderService {

	@Resource
	private ReminderDomain reminderDomain;
	
	@ApiOperation(value = "流程催办", notes = "流程催办", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Override
	public APIResult<Void> execute() {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// No arguments are passed, so which processes get reminders is decided entirely inside
			// ReminderDomain.execute.
			reminderDomain.execute();
		} catch (Exception e) {
			this.setExceptionResult(result, StateEnum.ERROR_BPMN_TASK.getCode(), StateEnum.ERROR_BPMN_TASK.getText(), e);
		}
		return result;
	}
	
}
