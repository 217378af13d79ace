/*
 * Serves the process-definition settings screen and its saves. `setting` resolves a definition id
 * from `defId`, or from `defKey`, which can be replaced by the definition a parent node calls. It
 * then loads the parsed process definition through the reader and returns one map holding the
 * built data string, the diagram layout, the message-type list and the subprocess node-type key.
 * The two `saveSetting` forms, one taking request parameters and one a request body, both pass
 * `defId` and data to a fresh domain object, while the button endpoints return the configured
 * buttons for a node type. Each public endpoint catches any exception and reports it on the
 * returned result with the BPMN error state instead of throwing.
 */
package com.lc.ibps.bpmn.provider;

import com.google.common.collect.Maps;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.bpmn.api.IBpmDefinitionSettingMgrService;
import com.lc.ibps.bpmn.api.IBpmDefinitionSettingService;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.def.BpmDefLayout;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.node.Button;
import com.lc.ibps.bpmn.api.service.DiagramService;
import com.lc.ibps.bpmn.domain.BpmDefine;
import com.lc.ibps.bpmn.helper.BpmButtonConfig;
import com.lc.ibps.bpmn.helper.BpmDefineDataBuilder;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.vo.BpmDefinitionSettingVo;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.mq.core.constants.MessageType;
import com.lc.ibps.cloud.provider.GenericProvider;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 *
 * <pre>
 * 描述：流程定义设定 服务类
 * </pre>
 */
@Api(tags = "流程定义配置", value = "流程定义配置")
@Service
public class BpmDefinitionSettingProvider extends GenericProvider implements IBpmDefinitionSettingService, IBpmDefinitionSettingMgrService {

	/**
	 * Finds definition records by id, by key or by parent call activity, and also creates the
	 * empty domain objects that the save methods use.
	 */
	@Resource
	private BpmDefineRepository bpmDefineRepository;

	/**
	 * Supplies the diagram layout that is returned under `bpmDefLayout`.
	 */
	@Resource
	private DiagramService diagramService;

	/**
	 * Turns a definition id into the parsed process definition used to build the settings data and
	 * the form variables.
	 */
	@Resource
	private IBpmDefineReader bpmDefineReader;

	@ApiOperation(value = "流程定义配置", notes = "流程定义配置（设置流程图、全局、节点）")
	@Override
	public APIResult<Map<String, Object>> setting(
			@ApiParam(name = "defId", value = "流程定义ID", required = false)
			@RequestParam(name = "defId", required = false) String defId,

			@ApiParam(name = "defKey", value = "流程定义标识", required = false)
			@RequestParam(name = "defKey", required = false) String defKey,

			@ApiParam(name = "parentDefId", value = "父流程定义ID", required = false)
			@RequestParam(name = "parentDefId", required = false) String parentDefId,

			@ApiParam(name = "parentNodeId", value = "父流程节点ID", required = false)
			@RequestParam(name = "parentNodeId", required = false) String parentNodeId) {
		APIResult<Map<String,Object>> result = new APIResult<Map<String,Object>>();
		try {
			BpmDefinePo po = null;
			// `defId` takes precedence over `defKey`; when both are empty, `po` stays null,
			// `defId` stays blank and the check below fails the request.
			if (StringUtil.isNotEmpty(defId)) {
				po = bpmDefineRepository.getByDefId(defId);
			} else if (StringUtil.isNotEmpty(defKey)) {
				po = bpmDefineRepository.getByDefKey(defKey);
				// Only the key path rejects a missing record; on the id path `po` is passed on as
				// returned, possibly empty, and later stored under `bpmDefinition`.
				if (BeanUtils.isEmpty(po)) {
					throw new BaseException("流程定义找不到或已被删除！");
				}
				// When both parent ids are given, the record found by key is replaced by the
				// definition called from that parent node, but the key lookup above must still
				// have succeeded first.
				if (StringUtil.isNotBlank(parentDefId) && StringUtil.isNotBlank(parentNodeId)) {
					po = bpmDefineRepository.getCallActivity(parentDefId, parentNodeId, null);
					if (BeanUtils.isEmpty(po)) {
						throw new BaseException("流程定义不完整！请重新配置！");
					}
				}
				// The id is taken from whichever record was kept, so in the parent-node case every
				// later step works on the called definition.
				defId = po.getDefId();
			}

			// Reached with a blank id only when neither `defId` nor `defKey` was supplied.
			if (StringUtil.isBlank(defId)) {
				throw new BaseException("Bpmn definition id is null.");
			}

			IBpmProcDefine<IBpmProcExtendDefine> procDef = bpmDefineReader.getBpmProcDefine(defId);
			if (BeanUtils.isEmpty(procDef)) {
				throw new BaseException("Bpmn definition is null.");
			}

			// The settings data is built from the parsed definition and sent to the client as a
			// single string.
			String data = BpmDefineDataBuilder.build(defId, procDef);
			BpmDefLayout bpmDefLayout = diagramService.getLayoutByDefId(defId);
			JSONArray messageTypes = buildMessageTypeList();
			String subProcess = NodeType.SUBPROCESS.getKey();

			Map<String,Object> settingMap = Maps.newHashMap();
			settingMap.put("defId", defId);
			settingMap.put("bpmDefinition", po);
			settingMap.put("bpmDefLayout", bpmDefLayout);
			// The message types are stored as a JSON string, not as the `JSONArray` object.
			settingMap.put("messageTypes", messageTypes.toString());
			settingMap.put("data", data);
			settingMap.put("subProcess", subProcess);

			result.setData(settingMap);
		} catch (Exception e) {
			// Every failure above, including the explicit `BaseException`s, ends here; the result
			// gets the BPMN error state and no data.
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "buildFormVars", notes = "buildFormVars")
	@Override
	public APIResult<String> buildFormVars(
			@ApiParam(name = "defId", value = "defId", required = true)
			@RequestParam(name = "defId", required = true) String defId) {
		APIResult<String> result = new APIResult<String>();
		try {
			IBpmProcDefine<IBpmProcExtendDefine> procDef = bpmDefineReader.getBpmProcDefine(defId);
			// A definition that cannot be found is not treated as an error here: the result comes
			// back with no data and no error state.
			if (procDef != null) {
				String formVars = BpmDefineDataBuilder.buildFormVars(procDef);
				result.setData(formVars);
			}
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * 构建消息类型列表。
	 */
	private JSONArray buildMessageTypeList() {
		JSONArray jsonArray = new JSONArray();
		// 消息类型
		for (MessageType messageType : MessageType.values()) {
			JSONObject json = new JSONObject();
			// Each entry takes the form `{type, title}`, using the enum's `value()` and `text()`,
			// in the order of `MessageType.values()`.
			json.accumulate("type", messageType.value()).accumulate("title", messageType.text());
			jsonArray.add(json);
		}
		return jsonArray;
	}

	/**
	 * Hidden form-parameter variant; it behaves the same as the request-body variant below.
	 */
	@ApiOperation(value = "保存流程定义设置", notes = "保存流程定义设置", hidden = true, extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Override
	public APIResult<Void> saveSetting(
			@ApiParam(name = "defId", value = "defId", required = true)
			@RequestParam(name = "defId", required = true) String defId,

			@ApiParam(name = "data", value = "data", required = true)
			@RequestParam(name = "data", required = true) String data) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			// The provider does no validation of `data`; all handling of it is delegated to the
			// domain object's `saveSetting`.
			BpmDefine bpmDefine = bpmDefineRepository.newInstance();
			bpmDefine.saveSetting(defId, data);
			result.setMessage("保存流程定义成功");
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "保存流程定义设置", notes = "保存流程定义设置", extensions = @Extension(properties = @ExtensionProperty(name = "submitCtrl", value = "Y")))
	@Override
	public APIResult<Void> saveSetting(
			@ApiParam(name = "bpmDefinitionSettingVo", value = "保存的数据", required = true)
			@RequestBody(required = true) BpmDefinitionSettingVo bpmDefinitionSettingVo) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			BpmDefine bpmDefine = bpmDefineRepository.newInstance();
			// A null body throws a `NullPointerException` here, which the catch below turns into
			// an error result.
			bpmDefine.saveSetting(bpmDefinitionSettingVo.getDefId(), bpmDefinitionSettingVo.getData());
			result.setMessage("保存流程定义成功");
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "节点下的按钮编辑", notes = "节点下的按钮编辑")
	@Override
	public APIResult<List<Button>> editButton(
			@ApiParam(name = "nodeType", value = "nodeType", required = true)
			@RequestParam(name = "nodeType", required = true) String nodeType) {
		APIResult<List<Button>> result = new APIResult<List<Button>>();
		try {
			// Differs from `initButton` only in that it omits the extra `true` flag passed to
			// `BpmButtonConfig.getButtons`.
			List<Button> buttons = BpmButtonConfig.getButtons(NodeType.get(nodeType));
			result.setData(buttons);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	@ApiOperation(value = "节点下的按钮初始化", notes = "节点下的按钮初始化")
	@Override
	public APIResult<List<Button>> initButton(
			@ApiParam(name = "nodeType", value = "nodeType", required = true)
			@RequestParam(name = "nodeType", required = true) String nodeType) {
		APIResult<List<Button>> result = new APIResult<List<Button>>();
		try {
			List<Button> buttons = BpmButtonConfig.getButtons(NodeType.get(nodeType), true);
			result.setData(buttons);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

}
