/*
 * Exposes process-instance operations as service endpoints: listing, fetching, saving and deleting
 * instances, saving drafts, starting flows synchronously or asynchronously, loading start-form
 * data, approval history, diagram data, and a pre-start preview of paths and handlers. Every start
 * path builds an IbpsProcInstCmd through getStartCmd, then createCmd, which uses setBusData,
 * getDatasaveType and getProcStartVars, and hands the command to bpmProcInstService. Each public
 * method catches exceptions and turns them into an ERROR_BPMN result, so callers must check the
 * result rather than expect a throw. startOutgoing registers a task-finish command with
 * BpmnContextUtil through setCmd before it calls calcUsers.
 */
package com.lc.ibps.bpmn.provider;

import com.google.common.collect.Maps;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.api.form.vo.FormPermissionVo;
import com.lc.ibps.base.bo.model.DataObjectModel;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.bo.persistence.vo.DataObjectVo;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmInstMgrService;
import com.lc.ibps.bpmn.api.IBpmInstService;
import com.lc.ibps.bpmn.api.cmd.ActionCmd;
import com.lc.ibps.bpmn.api.constant.ActionType;
import com.lc.ibps.bpmn.api.constant.JumpType;
import com.lc.ibps.bpmn.api.constant.NodeType;
import com.lc.ibps.bpmn.api.constant.ProcInstStatus;
import com.lc.ibps.bpmn.api.context.BpmnContextUtil;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.identity.BpmIdentityExtractService;
import com.lc.ibps.bpmn.api.model.def.BpmDefLayout;
import com.lc.ibps.bpmn.api.model.define.BpmDefineAttributes;
import com.lc.ibps.bpmn.api.model.define.IBpmDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmVariableDefine;
import com.lc.ibps.bpmn.api.model.form.FormCategory;
import com.lc.ibps.bpmn.api.model.form.IFormModel;
import com.lc.ibps.bpmn.api.model.identity.BpmIdentity;
import com.lc.ibps.bpmn.api.model.image.BpmProcessStatusColor;
import com.lc.ibps.bpmn.api.model.image.FlowImageStyle;
import com.lc.ibps.bpmn.api.model.inst.IBpmProcInst;
import com.lc.ibps.bpmn.api.model.node.Button;
import com.lc.ibps.bpmn.api.model.node.IBpmNodeDefine;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.api.model.node.ProcBoDefine;
import com.lc.ibps.bpmn.api.model.task.IBpmTask;
import com.lc.ibps.bpmn.api.model.task.IBpmTaskApproval;
import com.lc.ibps.bpmn.api.service.BpmApprovalService;
import com.lc.ibps.bpmn.api.service.BpmBoService;
import com.lc.ibps.bpmn.api.service.BpmDefineService;
import com.lc.ibps.bpmn.api.service.BpmFormService;
import com.lc.ibps.bpmn.api.service.BpmIdentityService;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.api.service.BpmProcStatusService;
import com.lc.ibps.bpmn.api.service.BpmTaskService;
import com.lc.ibps.bpmn.api.service.DiagramService;
import com.lc.ibps.bpmn.cmd.IbpsProcInstCmd;
import com.lc.ibps.bpmn.cmd.IbpsTaskFinishCmd;
import com.lc.ibps.bpmn.core.model.var.BpmVariableDefine;
import com.lc.ibps.bpmn.domain.BpmInst;
import com.lc.ibps.bpmn.helper.BpmInstBuilder;
import com.lc.ibps.bpmn.model.define.BpmProcExtendDefine;
import com.lc.ibps.bpmn.persistence.entity.BpmDefineXmlPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstHisPo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTrigerFlowPo;
import com.lc.ibps.bpmn.persistence.model.FlowHistoryVo;
import com.lc.ibps.bpmn.repository.BpmDefineXmlRepository;
import com.lc.ibps.bpmn.repository.BpmInstHisRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.repository.BpmTrigerFlowRepository;
import com.lc.ibps.bpmn.utils.BpmButtonUtil;
import com.lc.ibps.bpmn.utils.BpmIdentityUtil;
import com.lc.ibps.bpmn.utils.FlowStatusColorUtil;
import com.lc.ibps.bpmn.vo.BusDataStartVo;
import com.lc.ibps.bpmn.vo.PreStartVo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.form.api.IBoDefService;
import com.lc.ibps.form.api.IBoInstanceService;
import com.lc.ibps.form.api.IFormRightsMgrService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.activiti.engine.ActivitiException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 *
 * 实例 提供服务类
 *
 */
@Api(tags = { "流程实例" }, value = "流程实例控制类")
@Service
public class BpmInstProvider extends GenericProvider implements IBpmInstService, IBpmInstMgrService {

	// Holds running-instance rows. It serves paged queries, single lookups with a history
	// fallback, permission checks before deletion, and lookups by definition key plus business
	// key.
	@Resource
	private BpmInstRepository bpmInstRepository;


	// Reads parsed process definitions: extended attributes, global form, business-object
	// definition, start event and first nodes.
	@Resource
	private IBpmDefineReader bpmDefineReader;
	@Resource
	private BpmDefineService bpmDefineService;
	@Resource
	private BpmFormService bpmFormService;
	@Resource
	private BpmBoService bpmBoService;
	@Autowired
	private IFormRightsMgrService formRightsMgrService;

	@Resource
	private BpmProcInstService bpmProcInstService;
	@Resource
	private BpmTaskService bpmTaskService;
	@Resource
	private BpmApprovalService bpmApprovalService;
	@Resource
	private DiagramService diagramService;
	// Used only when an instance id is missing from the running table, so that diagrams of
	// finished instances can still be found.
	@Resource
	private  BpmInstHisRepository bpmInstHisRepository;
	@Resource
	private BpmTaskRepository bpmTaskRepository;
	@Resource
	private BpmTrigerFlowRepository bpmTrigerFlowRepository;
	@Autowired
	protected IBoInstanceService boInstanceService;
	@Resource
	protected BpmIdentityService bpmIdentityService;
	@Resource
	protected BpmIdentityExtractService bpmIdentityExtractService;
	@Resource
	private BpmDefineXmlRepository bpmDefineXmlRepository;
	// Supplies the per-node style map for an instance's diagram in flowImageXml.
	@Resource
	private BpmProcStatusService flowStatusService;


	/**
	 * 【流程实例】列表
	 *
	 * @param request
	 */

	@Override
	@ApiOperation(value = "【流程实例】列表", notes = "【流程实例】列表(分页条件查询)数据")
	public APIResult<APIPageList<BpmInstPo>> query(
			@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmInstPo>> result = new APIResult<>();
		try {
			QueryFilter queryFilter = super.getQueryFilter(request);
			// 未指定状态时，只查询草稿、运行中、挂起的实例
			Map<String, Object> params = queryFilter.getParams();
			// The status key is checked in both upper and lower case. If the caller filters on
			// status in either spelling, the default filter is skipped; otherwise only draft,
			// running and suspended instances are listed, so ended instances stay hidden unless
			// asked for.
			if(!params.containsKey("STATUS_") && !params.containsKey("status_")) {
				queryFilter.addFilter("STATUS_", new String[] {ProcInstStatus.STATUS_DRAFT.getKey(),ProcInstStatus.STATUS_RUNNING.getKey(),
						ProcInstStatus.STATUS_SUSPEND.getKey()}, QueryOP.IN);
			}
			User curUser = ContextUtil.getCurrentUser();
			// The current user's id and super-user flag travel with the filter, so the same filter
			// can return different rows for different users.
			List<BpmInstPo> bpmInstList = bpmInstRepository.query(queryFilter,curUser.getUserId(),curUser.isSuper());
			// The builder post-processes the fetched list before it is wrapped into a page, so the
			// page carries the built rows.
			BpmInstBuilder.build(bpmInstList);
			APIPageList<BpmInstPo> apiPageList = getAPIPageList(bpmInstList);
			result.setData(apiPageList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * 【流程实例】明细页面
	 *
	 * @param id
	 */

	@ApiOperation(value = "【流程实例】明细页面", notes = "根据id查询对象信息")
	public APIResult<BpmInstPo> get(
			@ApiParam(name ="id",value="查询id",required=true) @RequestParam(name = "id",required = true) String id) {
		APIResult<BpmInstPo> result = new APIResult<BpmInstPo>();
		try {
			//尝试从运行中实例获取
			BpmInstPo bpmInst = bpmInstRepository.get(id);
			// Falls back to the history store when the running table has no row; if neither has
			// one, the result succeeds with null data.
			if(BeanUtils.isEmpty(bpmInst)) { //尝试从历史实例获取
				bpmInst = bpmInstRepository.getHistoryById(id);
			}
			result.setData(bpmInst);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}



	/**
	 * 保存【流程实例】信息
	 *
	 * @param bpmInstPo
	 */
	@ApiOperation(value = "保存信息", notes = "保存【流程实例】信息", extensions = {
			@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	public APIResult<Void> save(
			@ApiParam(name = "bpmInstPo", value = "保存的数据", required = true) @RequestBody(required = true) BpmInstPo bpmInstPo) {

		APIResult<Void> result = new APIResult<Void>();
		try {
			// The repository turns the posted entity into a domain object, and that object
			// performs the save.
			BpmInst bpmInst =  bpmInstRepository.newInstance(bpmInstPo);

			bpmInst.save();

			result.setMessage("保存流程实例成功");
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}

		return result;
	}

	/**
	 * 保存表单草稿
	 *
	 * @param request
	 */

	@ApiOperation(value = "保存草稿", notes = "保存草稿",
			extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value="Y")})})
	public APIResult<Void> saveDraft(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Void> result = new APIResult<>();
		try {
			// Drafts use the same command builder as start, so definition resolution, business
			// data and default variables are prepared identically.
			final IbpsProcInstCmd cmd = getStartCmd(request);
			IBpmProcInst procInst = bpmProcInstService.saveDraft(cmd);

			// 返回
			result.setMessage("草稿保存成功");
			// The caller receives the instance id and business key of the draft under the names
			// "proInstId" and "bizKey".
			result.addVariable("proInstId", procInst.getId());
			result.addVariable("bizKey", procInst.getBizKey());
		} catch (ActivitiException ex) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), ex);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}




	// Resolves the definition from the request, with defId taking priority. With a defId, the
	// definition is loaded and defKey is overwritten by its key. Without one, defKey is used to
	// load it and defId is filled from it. Either lookup that finds nothing throws. If both are
	// blank, no lookup happens and both stay blank in the command.
	private IbpsProcInstCmd getStartCmd(APIRequest request) {
		String defId = RequestUtil.getString(request, "defId");
		String defKey = RequestUtil.getString(request, "defKey");//获取流程key,开始结点提交时使用
		IBpmDefine bpmDefine = null;
		if(StringUtil.isNotBlank(defId)){
			bpmDefine = bpmDefineService.getBpmDefinitionByDefId(defId);
			if (BeanUtils.isEmpty(bpmDefine)) {
				throw new BaseException("流程定义不存在！ID="+defId);
			}
			defKey = bpmDefine.getDefKey();
		}
		if(null == bpmDefine && StringUtil.isNotBlank(defKey)){
			bpmDefine = bpmDefineService.getBpmDefinitionByDefKey(defKey,false);
			if (BeanUtils.isEmpty(bpmDefine)) {
				throw new BaseException("流程定义不存在！KEY="+defKey);
			}
			defId = bpmDefine.getDefId();
		}

		String instId = RequestUtil.getString(request, "proInstId");
		// Version defaults to 0 when absent; createCmd copies it unchanged onto the command.
		int version = RequestUtil.getInt(request, "version", 0);
		// Without an explicit jump type the common jump key is used, and the destination defaults
		// to an empty string.
		final String jumpType = RequestUtil.getString(request, "jumpType", JumpType.COMMON.getKey());
		// 指定的发送目标节点
		final String destination = RequestUtil.getString(request, "destination", "");

		// The raw node-user string is kept on the command and is also parsed into a map of node id
		// to identities, which createCmd stores as a transit variable.
		String nodeUsers = RequestUtil.getString(request, "nodeUsers");//流程框节点任务处理人
		// 计算指定执行人
		Map<String, List<BpmIdentity>> specUserMap = BpmIdentityUtil.getBpmIdentity(nodeUsers);


		final IbpsProcInstCmd cmd = new IbpsProcInstCmd();
		cmd.setProcDefId(defId);
		cmd.setFlowKey(defKey);

		// This builder always generates a new business key; the overload further down uses the
		// caller's record id instead.
		cmd.setBusinessKey(UniqueIdUtil.getId());//默认生成
		cmd.setDestination(destination);
		cmd.setJumpType(jumpType);
		cmd.setNodeUsers(nodeUsers);
		// The instance id is set only when the request carries a non-empty proInstId; otherwise
		// the command keeps whatever it was constructed with.
		if (StringUtil.isNotEmpty(instId)) {
			cmd.setInstId(instId);
		}

        // Both the inline data and a data id are read; createCmd gives the inline data priority.
        String busData = RequestUtil.getString(request, "data");
		String busDataId = RequestUtil.getString(request, "dataId");
        createCmd(defId, version, specUserMap, cmd, busDataId, busData);

		return cmd;
	}

	/**
	 * @param defId
	 * @param version
	 * @param specUserMap
	 * @param cmd
	 * @param busDataId
	 * @param busData
	 */
	private void createCmd(String defId, int version, Map<String, List<BpmIdentity>> specUserMap,
                           IbpsProcInstCmd cmd, String busDataId,String busData) {
        //业务数据
        if (StringUtil.isNotEmpty(busData)) {
            // Inline data wins: its storage mode comes from the form type and the string is stored
            // as is, and dataId is ignored.
            setBusData(defId, cmd, busData);
        }else if (StringUtil.isNotEmpty(busDataId)) {//不存在传入数据
            //从实例表中获取实例数据
			// 根据表单类型和数据模式，确定传入的字段
			final IBpmProcDefine<BpmProcExtendDefine> bpmProcessDef = bpmDefineReader.getBpmProcDefine(defId);
			// With only a data id, the stored business object is loaded. This happens only for
			// inner forms; for any other form type no business data or mode is set on the command.
			final BpmProcExtendDefine bpmProcExtendDefine = bpmProcessDef.getBpmProcExtendDefine();

			// 默认是解析为表结构存储
			String dataSaveMode = "table";
			final IExtForm form = bpmProcExtendDefine.getGlobalForm();
			final FormCategory formCategory = form.getType();

			if(FormCategory.INNER.equals(formCategory)){
				final ProcBoDefine boDef = bpmProcExtendDefine.getBoDefine();
				// The business-object definition decides the mode: saveTable gives "table",
				// otherwise "instance". The same mode is used to load the data and is recorded on
				// the command.
				dataSaveMode = boDef.isSaveTable() ? "table" : "instance";

				APIResult<DataObjectModel> boResult = boInstanceService.getDataObject(dataSaveMode, busDataId, boDef.getKey(), boDef.getVersion());
				DataObjectModel dataObject = null;
				// A failed remote lookup is rethrown with its cause, which aborts the whole start
				// and surfaces as an error result in the calling endpoint.
				if (!boResult.isSuccess()) {
					throw new BaseException(boResult.getCause());
				}
				dataObject = boResult.getData();

				cmd.setDataMode(dataSaveMode);
				cmd.setBusData(dataObject.getData());
			}
        }

        // Node users are added as a transit variable only when parsing produced at least one
        // entry, so an empty selection adds nothing.
        if (BeanUtils.isNotEmpty(specUserMap) && specUserMap.size() > 0) {
			cmd.addTransitVars("bpm_node_users_", specUserMap);//计算指定执行人，也放到流程变量中
		}
		//流程变量（默认值）
		cmd.setVariables(getProcStartVars(defId));

		// Caller IP, user id, tenant id and full name all come from the current request and
		// security context, so this must run on a thread that has that context.
		User curUser = ContextUtil.getCurrentUser();
		cmd.setOptIp(RequestUtil.getIpAddr(getRequest()));
		cmd.setCurUser(curUser.getUserId());
		cmd.setTenantId(ContextUtil.getCurrentTenantId());
		cmd.setCurUserName(curUser.getFullname());
		cmd.setVersion(version);
	}

	// Records the raw business-data string together with the storage mode that the definition's
	// global form implies.
	private void setBusData(String defId, final IbpsProcInstCmd cmd, String busData) {
		String dataSaveMode = getDatasaveType(defId,cmd);
		//业务数据
		cmd.setDataMode(dataSaveMode);
		cmd.setBusData(busData);
	}

	/**
	 * 获得保存类型
	 *
	 * @param defId
	 * @param cmd
	 * @return
	 */
	private String getDatasaveType( String defId,
			final IbpsProcInstCmd cmd) {
		// Maps the global form type to a storage mode. INNER gives "table" or "instance" from the
		// business-object definition; URL_LOAD gives "pair"; FRAME gives "pk"; any other type
		// keeps the default "table". For example, an inner form whose business object does not
		// save to a table yields "instance".
		final IBpmProcDefine<BpmProcExtendDefine> bpmProcessDef = bpmDefineReader.getBpmProcDefine(defId);
		final BpmProcExtendDefine bpmProcExtendDefine = bpmProcessDef.getBpmProcExtendDefine();


		// 默认是解析为表结构存储
		String dataSaveMode = "table";
		final IExtForm form = bpmProcExtendDefine.getGlobalForm();
		final FormCategory formCategory = form.getType();

		if (FormCategory.INNER.equals(formCategory)) {
			final ProcBoDefine boDef = bpmProcExtendDefine.getBoDefine();
			dataSaveMode = boDef.isSaveTable() ? "table" : "instance";
			// Only for inner forms are form options also written onto the command, so this method
			// changes the command as well as returning the mode.
			bpmFormService.setFormOptions(cmd, defId);

		} else if (FormCategory.URL_LOAD.equals(formCategory)) {// url://的，key,value键值对方式保存流程数据
			dataSaveMode = "pair";
		}else if(FormCategory.FRAME.equals(formCategory)){
			dataSaveMode = "pk";
		}
		return dataSaveMode;
	}


	/**
	 * 批量删除【流程实例】记录
	 *
	 * @param ids
	 *            主键数组
	 */
	@ApiOperation(value = "批量删除", notes = "批量删除【流程实例】记录", extensions = {
			@Extension(properties = { @ExtensionProperty(name = "submitCtrl", value = "Y") }) })
	public APIResult<Void> remove(
			@ApiParam(name = "ids", value = "实例ID数组", required = true) @RequestParam(name = "ids", required = true) String[] ids) {
		// Deletion is all or nothing with respect to permissions. The repository returns the ids
		// the user may not delete. A non-super user with any such id gets a message naming them
		// and nothing is removed. Super users skip this check, although the lookup still runs.
		APIResult<Void> result = new APIResult<Void>();
		try {
			QueryFilter queryFilter = getQueryFilter();
			User curUser = ContextUtil.getCurrentUser();
			String cannotDelete = bpmInstRepository.cannotDelete(queryFilter,curUser.getUserId(),ids);
			if (!curUser.isSuper() && !StringUtil.isEmpty(cannotDelete)) {
				result.setMessage("删除流程实例失败，对流程实例["+cannotDelete+"]没有删除权限");
				return result;
			}

			// A fresh domain object removes every requested id in one call.
			BpmInst bpmInst=bpmInstRepository.newInstance();
			bpmInst.removeByIds(ids);
			result.setMessage("删除流程实例成功");
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}

		return result;
	}



	/**
	 * 流程启动页面
	 *
	 * @param defId defId
	 * @param defKey defKey
	 */

	@ApiOperation(value = "流程启动页面", notes = "流程启动页面")
	public APIResult<Map<String, Object>> toStart(
			@ApiParam(name = "defId", value = "defId", required = false) @RequestParam(name = "defId", required = false) String defId,
			@ApiParam(name = "defKey", value = "defKey", required = true) @RequestParam(name = "defKey", required = true) String defKey,
			@ApiParam(name = "proInstId", value = "proInstId", required = false) @RequestParam(name = "proInstId", required = false) String proInstId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			// When only defKey is given it is resolved to a defId. If that lookup finds nothing,
			// defId stays empty and is still passed to the reader.
			if(StringUtil.isEmpty(defId) && StringUtil.isNotEmpty(defKey)){
				IBpmDefine bpmDefine = bpmDefineService.getBpmDefinitionByDefKey(defKey);
				if(BeanUtils.isNotEmpty(bpmDefine)){
					defId = bpmDefine.getDefId();
				}
			}

			IBpmProcDefine<IBpmProcExtendDefine> procDef = bpmDefineReader.getBpmProcDefine(defId);
			BpmDefineAttributes attributes = procDef.getBpmProcExtendDefine().getExtendAttributes();
			Map<String, Object> data = new HashMap<>();


			// Here firstNodeUserAssign defaults to true when the definition has no extended
			// attributes, whereas getFormData defaults the same flag to false.
			boolean firstNodeUserAssign = true;
			if (BeanUtils.isNotEmpty(attributes)) {
				firstNodeUserAssign = attributes.isFirstNodeUserAssign();
			}

			// 获取第一个节点
			List<IBpmNodeDefine> nodeDefs = bpmDefineReader.findStartNode(defId);

			data.put("firstNodeUserAssign", firstNodeUserAssign);
			// Only the first of the start nodes is reported; an empty list yields an empty node
			// id.
			data.put("nodeId", BeanUtils.isNotEmpty(nodeDefs)?nodeDefs.get(0).getNodeId():"");
			result.setData(data);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * 启动流程实例
	 *
	 * @param request
	 */

	@ApiOperation(value = "启动流程实例", notes = "启动流程实例",
		extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
	public APIResult<Void> start(@ApiParam(name = "request", value = "传入请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Void> result = new APIResult<>();
		try {
			// The synchronous start returns three ids: the platform instance id, the engine
			// instance id and the business key.
			IbpsProcInstCmd cmd = getStartCmd(request);
			IBpmProcInst inst = bpmProcInstService.startProcInst(cmd);
			result.setMessage("流程启动成功");
			result.addVariable("proInstId",inst.getId());
			result.addVariable("bpmInstId",inst.getBpmnInstId());
			result.addVariable("bizKey",inst.getBizKey());
		} catch (ActivitiException ex) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), ex);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * 异步启动流程实例
	 *
	 * @param request
	 */

	@ApiOperation(value = "异步启动流程实例", notes = "异步启动流程实例", hidden = true,
			extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
	public APIResult<Void> startAsync(@ApiParam(name = "request", value = "传入请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Void> result = new APIResult<>();
		try {
			IbpsProcInstCmd cmd = getStartCmd(request);

			// 将当前请求和 MDC 对象传给异步启动
			cmd.setServletRequestAttributes((ServletRequestAttributes) RequestContextHolder.getRequestAttributes());
			cmd.setMDC(LogUtil.getMDC());
			// Unlike start, only a submission message comes back; no instance ids are returned
			// because the start completes later.
			bpmProcInstService.startProcInstAsync(cmd);
			result.setMessage("流程已提交");
		} catch (ActivitiException ex) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), ex);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * @param defId
	 * @return
	 */
	private Map<String, Object> getProcStartVars(String defId ){
		// Builds start variables from the definition's declared variables. Each default value is
		// converted by its data type, and a null default stays null. With no declared variables
		// the map is empty. Two definitions sharing a key leave the later one's value.
		Map<String, Object> params =new HashMap<String, Object>();
		List<IBpmVariableDefine> list=bpmDefineService.getVariableDefs(defId);
		if(BeanUtils.isEmpty(list)){
			return params;
		}
		for (IBpmVariableDefine varDef : list) {
			params.put(varDef.getKey(), BpmVariableDefine.getValue(varDef.getDataType(), varDef.getDefaultVal() == null ? null : varDef.getDefaultVal().toString()));
		}
		return params;
	}

	/**
	 * 启动流程时自定义扩展加载表单源
	 *
	 */
	@ApiOperation(value = "发起流程时获取表单和bo", notes = "发起流程时获取表单和bo")
	public APIResult<Map<String, Object>> getFormData(@ApiParam(name = "defId", value = "defId", required = true) @RequestParam(name = "defId", required = true) String defId,
													  @ApiParam(name = "proInstId", value = "proInstId", required = false) @RequestParam(name = "proInstId", required = false) String proInstId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		Map<String, Object> map = new HashMap<>();

		logger.info("defId:"+defId+"====proInstId:"+proInstId);
		DataObjectModel dataObject = null;
		IFormModel formModel = null;
		String permissions = "";
		// The form is treated as a start form exactly when no instance id is supplied.
		boolean isStart = !StringUtil.isNotEmpty(proInstId);
		try {
			//获取流程开始结点的按钮数据
			IBpmNodeDefine startNode = bpmDefineReader.getStartEvent(defId);

			// The buttons always come from the start event, even when an existing instance id is
			// passed.
			List<Button> buttons = BpmButtonUtil.getButtons(startNode);

			// 设置表单源
			formModel = bpmFormService.getByDefId(defId, proInstId);

			//表单数据设置

			if(BeanUtils.isNotEmpty(formModel) && FormCategory.INNER.equals(formModel.getType())){

				List<IBpmNodeDefine> firstNodes = bpmDefineReader.findStartNode(defId);

				IBpmNodeDefine firstNodeDefine = BeanUtils.isNotEmpty(firstNodes)?firstNodes.get(0):null;

				dataObject = getDataObject(proInstId,defId);

				Map<String,String> rightsMap = new HashMap<>();

                // The rights lookup is keyed by the first start node's definition key and node id.
                // Both are null when the definition has no start node.
                rightsMap.put("flowKey", BeanUtils.isNotEmpty(firstNodeDefine)?firstNodeDefine.getBpmProcDefine().getProcDefineKey():null);
				rightsMap.put("nodeId",BeanUtils.isNotEmpty(firstNodeDefine)?firstNodeDefine.getNodeId():null);

				APIResult<String> permissionsResult =   formRightsMgrService.getPermission2(new FormPermissionVo(formModel.getFormSource(), ContextUtil.getCurrentUserId(), formModel.getKey(), rightsMap));

				// A failed permission call is rethrown, so the catch records an error.
				if (!permissionsResult.isSuccess()) {
					throw new BaseException(permissionsResult.getCause());
				}
				permissions = permissionsResult.getData();
			}

			map.put("isStart", isStart);
			map.put("buttons", buttons);
			map.put("formModel", formModel);//表单源数据
			map.put("boData", BeanUtils.isNotEmpty(dataObject)?dataObject.getData():null);//bo数据
			map.put("permissions", permissions);
			IBpmProcDefine<IBpmProcExtendDefine> procDef = bpmDefineReader.getBpmProcDefine(defId);
			BpmDefineAttributes extAttributes = procDef.getBpmProcExtendDefine().getExtendAttributes();

			// The default is false here when extended attributes are absent, unlike toStart.
			boolean firstNodeUserAssign = false;
			if (BeanUtils.isNotEmpty(extAttributes)) {
				firstNodeUserAssign = extAttributes.isFirstNodeUserAssign();
			}

			// 获取第一个节点
			List<IBpmNodeDefine> nodeDefs = bpmDefineReader.findStartNode(defId);

			Map<String,Object>  attributes= Maps.newHashMap();
			attributes.put("firstNodeUserAssign", firstNodeUserAssign);
			attributes.put("nodeId", BeanUtils.isNotEmpty(nodeDefs)?nodeDefs.get(0).getNodeId():"");
			map.put("attributes",attributes);

		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		// The map is set even after an exception, so on failure the caller gets an error state
		// together with whatever entries were added before the failure.
		result.setData(map);
		return result;
	}

	/**
	 * 获取表单数据
	 *
	 * @param proInstId
	 * @param defId
	 * @return
	 */
	private DataObjectModel getDataObject( String proInstId,
										   String defId) {
		// With an instance id, the data comes from the stored instance. Otherwise the definition's
		// data model is used, which serves as the blank start form.
		DataObjectModel dataObject = null;
		if (StringUtil.isNotEmpty(proInstId)) {
			dataObject = bpmBoService.getDataObjectModelByInst(bpmInstRepository.get(proInstId));
		} else {
			dataObject = bpmBoService.getDataObjectModelByDefId(defId);
		}
		return dataObject;
	}

	/**
	 * 流程实例
	 *
	 * @param instId 流程实例id
	 *
	 */

	@ApiOperation(value = "流程实例", notes = "流程实例")
	public APIResult<Map<String, Object>> instFormInfo(@ApiParam(name = "instId", value = "instId", required = true) @RequestParam(name = "instId", required = true) String instId) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		Map<String, Object> map = new HashMap<>();
		logger.info("id:"+instId+"====");
		try {
			String userId = ContextUtil.getCurrentUserId();
			// The service builds the whole response map. The follow-up call reads its "formModel"
			// and "attributes" entries, so both must be present, and the casts require those
			// types.
			map = bpmFormService.instFormInfoByInstId(instId, userId);


			// Passes null as the first argument, then the instance id, the current user, the form
			// model's data and the attributes map taken from the same response map.
			bpmFormService.getFormInstData(null, instId, userId, ((IFormModel)map.get("formModel")).getFormData(), (Map<String, Object>)map.get("attributes"));

		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		result.setData(map);
		return result;
	}

	/**
	 * 流程审批历史
	 *
	 */
	@ApiOperation(value = "流程审批历史", notes = "流程审批历史")
	public APIResult<List<IBpmTaskApproval>> flowHistory(@ApiParam(name = "flowHistoryVo", value = "flowHistoryVo", required = true) @RequestBody(required = true) FlowHistoryVo flowHistoryVo) {
		APIResult<List<IBpmTaskApproval>> result = new APIResult<List<IBpmTaskApproval>>();
		try {
			String instId=flowHistoryVo.getInstId();
			String taskId=flowHistoryVo.getTaskId();
			String defKey= flowHistoryVo.getDefKey();
			String bizKey=flowHistoryVo.getBizKey();

			// The instance id is resolved in order: the explicit instId, then the task's instance
			// when instId is empty. Then, if bizKey is set and an instance matches defKey plus
			// bizKey, that instance replaces whatever was found before.
			if(StringUtil.isEmpty(instId) && StringUtil.isNotEmpty(taskId)){
				IBpmTask bpmTask = bpmTaskService.getByTaskId(taskId);
				instId = bpmTask.getProcInstId();
			}

			if(StringUtil.isNotEmpty(bizKey)){
				IBpmProcInst po = bpmInstRepository.getByDefKeyBizKey(defKey,bizKey);
				if(BeanUtils.isNotEmpty(po)){
					instId = po.getId();
				}
			}

			// A missing instance id becomes a warning result, without data, when the caller asked
			// to ignore it; otherwise it is thrown and reported as an error.
			if (StringUtil.isBlank(instId)) {
				if(flowHistoryVo.isIgnoreInstIdNull()) {
					setExceptionResult(result, StateEnum.WARN.getCode(), "没有与流程关联！", null);
					return result;
				}
				throw new BaseException("instId is null");
			}
			// History is fetched for the current user, with the first skipped step left out, and
			// then enriched with auditor details; the flag passed here is true.
			List<IBpmTaskApproval> taskApprovals = bpmApprovalService.findApprovalHisIgnoreFirstSkip(instId,ContextUtil.getCurrentUserId());

			List<IBpmTaskApproval> bpmTaskOpinions = bpmApprovalService.setAuditorInfo(taskApprovals, true);
			result.setData(bpmTaskOpinions);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * 流程审批历史-会签任务
	 *
	 */
	@ApiOperation(value = "流程审批历史", notes = "流程审批历史-会签任务")
	public APIResult<List<IBpmTaskApproval>> flowHistorySign(@ApiParam(name = "batch", value = "batch", required = true) @RequestParam(name = "batch", required = true) String batch) {

		APIResult<List<IBpmTaskApproval>> result = new APIResult<List<IBpmTaskApproval>>();
		try {
			// Countersign history is looked up by batch and enriched with auditor details; the
			// flag passed here is false, unlike flowHistory.
			List<IBpmTaskApproval> bpmTaskOpinions = bpmApprovalService.setAuditorInfo(bpmApprovalService.findSignApprovalHis(batch), false);
			result.setData(bpmTaskOpinions);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}

		return result;
	}

	/**
	 * 流程审批历史-外部子流程
	 *
	 */

	@ApiOperation(value = "流程审批历史", notes = "流程审批历史-外部子流程")
	public APIResult<List<List<IBpmTaskApproval>>> flowHistoryCallSub(@ApiParam(name = "instId", value = "instId", required = true) @RequestParam(name = "instId", required = true) String procInstanceId,
																	  @ApiParam(name = "nodeId", value = "nodeId", required = true) @RequestParam(name = "nodeId", required = true) String nodeId) {
		APIResult<List<List<IBpmTaskApproval>>> result = new APIResult<List<List<IBpmTaskApproval>>>();
		try {
			// Returns the nested lists exactly as the approval service groups them for the
			// sub-process at this node.
			List<List<IBpmTaskApproval>> bpmTaskOpinions = bpmApprovalService.findCallSubApprovalHis(procInstanceId,nodeId);
			result.setData(bpmTaskOpinions);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}

		return result;
	}

	/**
	 * 流程图
	 *
	 */

	@ApiOperation(value = "流程图", notes = "流程图")
	public APIResult<Map<String, Object>> flowImage(
			@ApiParam(name="id",value="id",required=false) @RequestParam(name = "id",required = false) String id,
			@ApiParam(name = "defKey", value = "defKey", required = false) @RequestParam(name = "defKey", required = false) String defKey,
			@ApiParam(name = "bizKey", value = "bizKey", required = false) @RequestParam(name = "bizKey", required = false) String bizKey) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			// A definition key and a business key are both needed to override the id; if no
			// instance matches, the passed id is kept.
			if (StringUtil.isNotEmpty(defKey) && StringUtil.isNotEmpty(bizKey)) {
				IBpmProcInst po = bpmInstRepository.getByDefKeyBizKey(defKey,bizKey);
				if(BeanUtils.isNotEmpty(po)){
					id = po.getId();
				}
			}
			Map<String, Object> flowImageMap = getFlowImage(id);
			result.setData(flowImageMap);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * 根据条件获取流程图
	 *
	 * @param id
	 * @return
	 */
	private  Map<String, Object> getFlowImage(String id) {
		Map<String, Object> flowImageMap = Maps.newHashMap();
		BpmInstPo bpmInstPo = null;
		BpmInstHisPo bpmInstHisPo = null;
		BpmDefLayout bpmDefLayout = null;
		// With no id, the map still carries the status colours, but the instance and layout
		// entries are null.
		if (StringUtil.isNotEmpty(id)) {
			bpmInstPo = bpmInstRepository.get(id);
			if (BeanUtils.isEmpty(bpmInstPo)) {
				// A history row is consulted only when the running table has none, so a running
				// instance always takes precedence.
				bpmInstHisPo  = bpmInstHisRepository.get(id);
			}
			String defId = BeanUtils.isNotEmpty(bpmInstPo) ? bpmInstPo.getProcDefId() : bpmInstHisPo.getProcDefId();
			bpmDefLayout = diagramService.getLayoutByDefId(defId);
		}

		// The status colour list is added to every response, whether or not an instance was found.
		List<BpmProcessStatusColor> list = FlowStatusColorUtil.getProcessStatusColorList();
		flowImageMap.put("bpmProcInst", (BeanUtils.isNotEmpty(bpmInstPo)) ? bpmInstPo : bpmInstHisPo);
		flowImageMap.put("instId", id);
		flowImageMap.put("bpmDefLayout", bpmDefLayout);
		flowImageMap.put("statusColorList", list);

		return flowImageMap;
	}

	/**
	 * 流程图
	 *
	 * @param instId
	 *            流程实例id
	 * @param defId
	 *            流程定义ID
	 * @param defKey
	 *            流程定义key
	 * @param bizKey
	 *            业务key
	 * @param taskId  任务ID
	 * @param ignoreInstIdNull 是否忽略实例ID为空
	 */

	@ApiOperation(value = "流程图", notes = "流程图")
	public APIResult<Map<String, Object>> flowImageXml(
			@ApiParam(name="instId",value="流程实例Id",required=false) @RequestParam(name = "instId",required = false) String instId,
			@ApiParam(name="defId",value="流程定义Id",required=false) @RequestParam(name = "defId",required = false) String defId,
			@ApiParam(name = "defKey", value = "流程定义key", required = false) @RequestParam(name = "defKey", required = false) String defKey,
			@ApiParam(name = "bizKey", value = "业务key", required = false) @RequestParam(name = "bizKey", required = false) String bizKey,
			@ApiParam(name = "taskId", value = "任务Id", required = false) @RequestParam(name = "taskId", required = false) String taskId,
			@ApiParam(name = "ignoreInstIdNull", value = "是否忽略实例ID为空", required = false) @RequestParam(name = "ignoreInstIdNull", required = false,defaultValue = "false") boolean ignoreInstIdNull) {
		APIResult<Map<String, Object>> result = new APIResult<Map<String, Object>>();
		try {
			Map<String, FlowImageStyle> styleMap = new HashMap<>();
			List<BpmProcessStatusColor> statusColorList = new ArrayList<>();
			// Instance resolution runs only when no defId is given; with an explicit defId,
			// styleMap and statusColorList stay empty and only the XML is filled.
			if(StringUtil.isEmpty(defId)){
				// bizKey takes priority; taskId is tried only when bizKey is empty. A given instId
				// is kept unless a bizKey lookup finds an instance.
				if (StringUtil.isNotEmpty(bizKey)) {
					IBpmProcInst po = bpmInstRepository.getByDefKeyBizKey(defKey,bizKey);
					if(BeanUtils.isNotEmpty(po)){
						instId = po.getId();
					}
				}else if(BeanUtils.isNotEmpty(taskId)) {
					IBpmTask task = bpmTaskService.getByTaskId(taskId);
					if(BeanUtils.isNotEmpty(task)){
						instId = task.getProcInstId();
					}
				}

				if (StringUtil.isBlank(instId)) {
					if(ignoreInstIdNull) {
						setExceptionResult(result, StateEnum.WARN.getCode(), "没有与流程关联！", null);
						return result;
					}
					throw new BaseException("instId is null");
				}
				BpmInstPo bpmInstPo = bpmInstRepository.get(instId);
				BpmInstHisPo bpmInstHisPo = null;
				// Node styles come from the resolved instance before the definition id is read
				// from the running or history row.
				styleMap = flowStatusService.getProcInstStatus(instId);
				statusColorList = FlowStatusColorUtil.getProcessStatusColorList();
				if (BeanUtils.isEmpty(bpmInstPo)) {
					bpmInstHisPo = bpmInstHisRepository.get(instId);
				}
				defId = BeanUtils.isNotEmpty(bpmInstPo) ? bpmInstPo.getProcDefId() : bpmInstHisPo.getProcDefId();
			}
			BpmDefineXmlPo po = bpmDefineXmlRepository.get(defId);


			result.setData(
					b()
					.a("xml", (BeanUtils.isNotEmpty(po)) ? po.getDefXml().replace("xns=\"", "xmlns=\"").replaceAll("&#10;", "").replaceAll("&#13;", "") : "")
					.a("styleMap", styleMap)
					.a("statusColorList", statusColorList)
					.p()
			);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}

		return result;
	}




	// Previews a start without creating an instance. It works out the definition to start, either
	// the one given or the single triggered flow configured on a task's node. It then lists the
	// first reachable user nodes, flags whether each one offers a path choice, and computes the
	// candidate handlers for each.
	@ApiOperation(value = "流程启动-选择路径、执行人", notes = "流程启动-选择路径、执行人")
	public APIResult<Void> startOutgoing(@ApiParam(name = "preStartVo", value = "请求数据", required = true) @RequestBody(required = true) PreStartVo preStartVo) {
		APIResult<Void> result = new APIResult<>();

		try {

				String defId = preStartVo.getDefId();
				// With no defId, the target is the triggered flow configured on the task's own
				// definition and node, selected by the action being taken.
				if (StringUtil.isBlank(defId)) {
					String actionName = preStartVo.getActionName();
					String actionAlias = preStartVo.getActionAlias();
					String taskId = preStartVo.getTaskId();
					BpmTaskPo task = bpmTaskRepository.get(taskId);
					String srcDefId = task.getProcDefId();
					String nodeId = task.getNodeId();
					//查询任务对应触发流程
					List<BpmTrigerFlowPo> trigerFlows = bpmTrigerFlowRepository.findByDefIdAndNodeId(srcDefId, nodeId);
					if(BeanUtils.isEmpty(trigerFlows)){
						throw new BaseException("没有配置触发流程！");
					}
					int idx = 0;
					String defKey = null;
					IBpmDefine define = null;
					// Custom actions are matched by alias, all others by action name. Matches
					// whose definition no longer exists are logged and skipped without being
					// counted. For example, two configured flows for "agree", one with a missing
					// definition, give idx 1 and that flow's defId.
					for(BpmTrigerFlowPo trigerFlow : trigerFlows){
						//自定义动作（多个触发流程的情况）
						if (ActionType.CUSTOM.getKey().equals(actionName) && trigerFlow.getAction().equals(actionAlias)) { //自定义动作需要使用别名判断
							defKey = trigerFlow.getTrigerFlowKey();
							define = bpmDefineService.getBpmDefinitionByDefKey(defKey);
							if(BeanUtils.isEmpty(define)){
								logger.warn("流程定义【{}】不存在！", defKey);
								continue;
							}
							defId = define.getDefId();
							idx++;
						}else if(trigerFlow.getAction().equals(actionName)){ // 完成、驳回等操作
							defKey = trigerFlow.getTrigerFlowKey();
							define = bpmDefineService.getBpmDefinitionByDefKey(defKey);
							if(BeanUtils.isEmpty(define)){
								logger.warn("流程定义【{}】不存在！", defKey);
								continue;
							}
							defId = define.getDefId();
							idx++;
						}
					}
					// Exactly one usable match is required: none and more than one are both
					// rejected.
					if(idx == 0){
						throw new BaseException("没有配置触发流程！");
					}
					if(idx > 1){
						throw new BaseException("不支持配置多条触发流程！");
					}
				}

				//获取第一个节点前端选择执行人
				List<IBpmNodeDefine> outgoingNodes = new ArrayList<>();

				IBpmProcDefine<IBpmProcExtendDefine> procDefinition = bpmDefineReader.getBpmProcDefine(defId);
				List<IBpmNodeDefine> firstNodes = bpmDefineReader.findStartNode(defId);
				BpmDefineAttributes attributes = procDefinition.getBpmProcExtendDefine().getExtendAttributes();
				// Without extended attributes the first node is skipped by default, so the preview
				// shows the nodes that follow it.
				boolean skipFirstNode = true;
				if (BeanUtils.isNotEmpty(attributes)) {
					skipFirstNode = attributes.isSkipFirstNode();
				}
				outgoingNodes.addAll(firstNodes);
				//通用属性设置：快速发起任务
				if (skipFirstNode) {
					// When skipping, each start node is replaced by its direct successors, which
					// are then expanded through gateways.
					outgoingNodes.clear();
					for (IBpmNodeDefine node : firstNodes) {
						outgoingNodes.addAll(node.getOutgoingNodeList());
					}
				}
				//判断节点是否存在拆分流程，支持选择执行人
				Map<String, String> nodeSupportSelectPath = new HashMap<>();
				outgoingNodes = handlerSelectOutgoingNodes(outgoingNodes, nodeSupportSelectPath, true);
				result.addVariable("defId", defId);
				result.addVariable("nodeSupportSelectPath", nodeSupportSelectPath);
				result.addVariable("outgoingNodes", outgoingNodes);

				// A newly generated instance id is shared by setCmd and calcUsers, so both work
				// against the same preview id.
				String instId = UniqueIdUtil.getId();

				String busData = preStartVo.getData();
				// The task-finish command must be registered before the handlers are computed,
				// because calcUsers runs afterwards in the same thread.
				setCmd(defId, instId, busData);

				// The current user is the starter, and both preview flags are true. The handlers
				// come back as "outgoingNodesUsersMap" in JSON form and as
				// "outgoingNodesUsersMapObject" as a map.
				calcUsers(ContextUtil.getCurrentUserId(), defId, instId, outgoingNodes, result, "outgoingNodesUsersMap", true, true);

		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}

		return result;
	}

	private void setCmd( String defId, String instId, String busData)
	{
		// Turns the posted data into a business-object model for the definition's business object
		// and registers a task-finish command carrying it. The map is keyed by the business-object
		// code under transit variable "bo_inst_". A failed creation throws before anything is
		// registered.
		Map<String, DataObjectModel> map = new HashMap<String, DataObjectModel>();

		final IBpmProcDefine<IBpmProcExtendDefine> bpmProcessDef = bpmDefineReader.getBpmProcDefine(defId);
		// 流程定义拓展
		final BpmProcExtendDefine bpmProcessDefExt = (BpmProcExtendDefine) bpmProcessDef.getBpmProcExtendDefine();
		// 业务对象拓展
		final ProcBoDefine boDef = bpmProcessDefExt.getBoDefine();
		String key = boDef.getKey();
		DataObjectModel dataObject = null;

		// 默认创建
		APIResult<DataObjectModel> dataObjectResult = boInstanceService.createDataObject(new DataObjectVo(key, boDef.getVersion(), busData));

		if (dataObjectResult.isSuccess()) {
			dataObject = dataObjectResult.getData();
		} else {
			throw new BaseException(dataObjectResult.getCause());
		}

		if (BeanUtils.isNotEmpty(dataObject)) {
			map.put(dataObject.getBoDef().getCode(), dataObject);
		}

		IbpsTaskFinishCmd cmd = new IbpsTaskFinishCmd();
		cmd.setInstId(instId);

		cmd.setBusData(busData);

		cmd.addTransitVars("bo_inst_", map);

		// The command is registered in BpmnContextUtil instead of being returned, so the next
		// steps in this request obtain it from there.
		BpmnContextUtil.setActionCmd(cmd);
	}


	// Builds a map from each node id to its extracted handler list and adds it to the result
	// twice: as a JSON string under key and as the map under key plus "Object". An empty node list
	// adds nothing. A node id that appears twice keeps its last computation.
	protected void calcUsers(String startId, String defId, String instId, List<IBpmNodeDefine> nodeList,
			 APIResult<Void> result, String key, boolean runtimePreview, boolean preview) {
		if (BeanUtils.isNotEmpty(nodeList)) {
			Map<String, List<Map<String, String>>> userListMap = new HashMap<>();
			for (IBpmNodeDefine nodeDef : nodeList) {
				List<BpmIdentity> userList = bpmIdentityService.findByDefIdNodeIdData(startId, defId, instId, nodeDef.getNodeId(), runtimePreview, preview);
				List<Map<String, String>> userMapList = bpmIdentityExtractService.extractUser(userList);
				userListMap.put(nodeDef.getNodeId(), userMapList);
			}
			result.addVariable(key, JacksonUtil.toJsonString(userListMap));
			result.addVariable(key + "Object", userListMap);
		}
	}


	// Flattens gateways into concrete nodes by recursion. Successors of an exclusive gateway are
	// flagged "true" (selectable), successors of inclusive or parallel gateways "false", and any
	// other node is recorded with the flag its caller passed. For example, parallel gateway, then
	// exclusive gateway, then node E gives E "true". A node reached twice appears twice in the
	// list, and its flag is the last one written.
	protected List<IBpmNodeDefine> handlerSelectOutgoingNodes( List<IBpmNodeDefine> outgoingNodes, Map<String, String> nodeSupportSelectPath, boolean support) {
		if (BeanUtils.isEmpty(outgoingNodes)) {
			// The returned empty list is immutable, so callers must not add to it.
			return Collections.emptyList();
		}
		List<IBpmNodeDefine> returnList = new ArrayList<>();
		for (IBpmNodeDefine bpmNodeDef : outgoingNodes) {
			NodeType nodeType = bpmNodeDef.getType();

			// 排它网关
			if (NodeType.EXCLUSIVEGATEWAY.equals(nodeType)) {
				returnList.addAll(handlerSelectOutgoingNodes(bpmNodeDef.getOutgoingNodeList(), nodeSupportSelectPath, true));
				continue;
			}
			// 包容网关 || 并行网关
			if (NodeType.INCLUSIVEGATEWAY.equals(nodeType) || NodeType.PARALLELGATEWAY.equals(nodeType)) {
				returnList.addAll(handlerSelectOutgoingNodes(bpmNodeDef.getOutgoingNodeList(), nodeSupportSelectPath, false));
				continue;
			}
			if (null != nodeSupportSelectPath) {
				// A null map skips the flag recording but still returns the flattened nodes.
				nodeSupportSelectPath.put(bpmNodeDef.getNodeId(), Boolean.valueOf(support).toString());
			}
			returnList.add(bpmNodeDef);
		}
		return returnList;
	}

	/**
	 * 根据流程定义key和业务主键获取相关流程实例
	 *
	 * @param defKey
	 * @param bizKey
	 */

	@ApiOperation(value = "根据流程定义key和业务主键获取相关流程实例", notes = "根据流程定义key和业务主键获取相关流程实例")
	public APIResult<IBpmProcInst> getByDefKeyBizKey(
			@ApiParam(name = "defKey", value = "流程定义key", required = false) @RequestParam(name = "defKey", required = false) String defKey,
			@ApiParam(name = "bizKey", value = "业务主键", required = false) @RequestParam(name = "bizKey", required = false) String bizKey) {
		APIResult<IBpmProcInst> result = new APIResult<>();
		try {
			IBpmProcInst po = bpmInstRepository.getByDefKeyBizKey(defKey,bizKey);
			result.setData(po);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * 根据业务主键获取审批的处理状态或动作
	 *
	 * @param bizKey
	 */

	@ApiOperation(value = "根据业务主键获取审批的处理状态或动作", notes = "根据业务主键获取审批的处理状态或动作")
	public APIResult<String> getActionStatus(
			@ApiParam(name = "bizKey", value = "业务主键", required = true) @RequestParam(name = "bizKey", required = true) String bizKey) {
		APIResult<String> result = new APIResult<>();
		try {
			String actionName = "";
			// An unknown business key gives an empty action name with a success result instead of
			// an error.
			IBpmProcInst procInst = bpmInstRepository.getInfoByBizKey(bizKey);
			if (BeanUtils.isEmpty(procInst)) {
				result.setData(actionName);
				return result;
			}
			String instId =procInst.getId();
			// The action comes from the command held in the context for this instance. A command
			// of another type makes the cast throw, and the catch turns that into an error result.
			ActionCmd cmd = BpmnContextUtil.getActionCmd(instId);
			IbpsTaskFinishCmd taskCmd = (IbpsTaskFinishCmd)cmd;
			actionName = taskCmd.getActionName();
			result.setData(actionName);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * 业务数据启动流程（列表页）
	 *
	 * @param ids
	 */
	@ApiOperation(value = "业务数据启动流程（列表页）", notes = "业务数据启动流程（列表页）", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
	public APIResult<String> startFlowFromList(
													@ApiParam(name = "ids", value = "业务主键", required = true) @RequestParam(name = "ids", required = true) String[] ids,
													@ApiParam(name = "formKey", value = "表单标识", required = true) @RequestParam(name = "formKey", required = true) String formKey,
													@ApiParam(name = "defKey", value = "流程定义标识", required = true) @RequestParam(name = "defKey", required = true) String defKey) {
		APIResult<String> result = new APIResult<>();
		try {
			// List starts always read the records in "table" mode, whatever the definition's form
			// says.
			String saveType = "table";
			DataObjectModel dataObject = null;
			IbpsProcInstCmd cmd = null;
			BoDefPo boDefPo = null;
			if (BeanUtils.isNotEmpty(ids)) {

				// The definition service is fetched from the application context per call; the
				// form key selects the business-object code and version used for every id.
				IBoDefService boDefService = AppUtil.getBean(IBoDefService.class);
				APIResult<BoDefPo> boDefPoResult = boDefService.getByFormKey(formKey);
				if (!boDefPoResult.isSuccess()) {
					throw new BaseException(boDefPoResult.getCause());
				}
				boDefPo = boDefPoResult.getData();
				String code = boDefPo.getCode();
				Integer version = boDefPo.getVersion();

				for (String id : ids) {
					// 根据defKey和id 查询 流程实例数据
					if (isStarted(id, defKey)) {
						throw new BaseException("存在已启动流程的数据");
					}
					APIResult<DataObjectModel> boResult = boInstanceService.getDataObject(saveType, id, code, version);
					if (!boResult.isSuccess()) {
						throw new BaseException(boResult.getCause());
					}
					dataObject = boResult.getData();
					// Each record's id becomes the business key, and its loaded data becomes the
					// inline data, so the command never loads the data a second time.
					cmd = getStartCmd(defKey,"",dataObject.getData(),id);
					bpmProcInstService.startProcInst(cmd);
				}

				result.setMessage("启动流程成功");
			} else {
				result.setMessage("未选数据");

			}

		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	/**
	 * 业务数据异步启动流程（列表页）
	 *
	 * @param ids
	 */
	@ApiOperation(value = "业务数据异步启动流程（列表页）", notes = "业务数据异步启动流程（列表页）", hidden = true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
	public APIResult<String> startFlowFromListAsync(
			@ApiParam(name = "ids", value = "业务主键", required = true) @RequestParam(name = "ids", required = true) String[] ids,
			@ApiParam(name = "formKey", value = "表单标识", required = true) @RequestParam(name = "formKey", required = true) String formKey,
			@ApiParam(name = "defKey", value = "流程定义标识", required = true) @RequestParam(name = "defKey", required = true) String defKey) {
		APIResult<String> result = new APIResult<>();
		try {
			String saveType = "table";
			DataObjectModel dataObject = null;
			IbpsProcInstCmd cmd = null;
			BoDefPo boDefPo = null;
			if (BeanUtils.isNotEmpty(ids)) {

				IBoDefService boDefService = AppUtil.getBean(IBoDefService.class);
				APIResult<BoDefPo> boDefPoResult = boDefService.getByFormKey(formKey);
				if (!boDefPoResult.isSuccess()) {
					throw new BaseException(boDefPoResult.getCause());
				}
				boDefPo = boDefPoResult.getData();
				String code = boDefPo.getCode();
				Integer version = boDefPo.getVersion();

				for (String id : ids) {
					// 根据defKey和id 查询 流程实例数据
					if (isStarted(id, defKey)) {
						throw new BaseException("存在已启动流程的数据");
					}
					APIResult<DataObjectModel> boResult = boInstanceService.getDataObject(saveType, id, code, version);
					if (!boResult.isSuccess()) {
						throw new BaseException(boResult.getCause());
					}
					dataObject = boResult.getData();
					cmd = getStartCmd(defKey,"",dataObject.getData(),id);
					// Unlike startAsync, no request attributes or MDC are put on these commands
					// before the asynchronous start.
					bpmProcInstService.startProcInstAsync(cmd);
				}

				result.setMessage("提交流程成功");
			} else {
				result.setMessage("未选数据");

			}

		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Returns true when an instance already exists for this definition key with the id as business
	// key. A blank id or key counts as not started. A lookup failure is logged and counts as
	// started, so an error blocks the start instead of risking a duplicate.
	private Boolean isStarted(String id, String defKey) {
		if (StringUtil.isNotEmpty(id) && StringUtil.isNotEmpty(defKey)) {
			try {
				IBpmProcInst po = bpmInstRepository.getByDefKeyBizKey(defKey, id);
				return !BeanUtils.isEmpty(po);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				return true;
			}
		}
		return false;
	}

	// Builds a start command from a definition key and caller data. The id becomes the business
	// key and also the data id, but createCmd uses busData whenever it is non-empty. No procDefId,
	// jump type or instance id is set here, and the version is always 0.
	private IbpsProcInstCmd getStartCmd(String defKey,String destination,String busData,String id){
		IBpmDefine bpmDefine = bpmDefineService.getBpmDefinitionByDefKey(defKey,false);
		if (BeanUtils.isEmpty(bpmDefine)) {
			// A missing definition throws a plain RuntimeException, which the calling endpoint's
			// catch reports as an error.
			throw new RuntimeException("流程不存在，流程key【" + defKey + "】");
		}
		// An empty node-user list is passed; if parsing it gives an empty map, createCmd adds no
		// node-user variable.
		String nodeUsers = "[]";

		// 计算指定执行人
		Map<String, List<BpmIdentity>> specUserMap = BpmIdentityUtil.getBpmIdentity(nodeUsers);


		final IbpsProcInstCmd cmd = new IbpsProcInstCmd();
		cmd.setFlowKey(defKey);

		cmd.setBusinessKey(id);

		cmd.setDestination(destination);
		cmd.setNodeUsers(nodeUsers);

		createCmd(bpmDefine.getDefId(), 0, specUserMap, cmd, id, busData);
		return cmd;
	}

	/**
	 * 业务数据启动流程（编辑页）
	 *
	 * @param busDataStartVo
	 */
	@ApiOperation(value = "业务数据启动流程（编辑页）", notes = "业务数据启动流程（编辑页）", extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
	public APIResult<String> startFlowFromEdit(@ApiParam(name = "busDataStartVo", value = "业务数据请求数据对象", required = true) @RequestBody(required = true) BusDataStartVo busDataStartVo) {
		APIResult<String> result = new APIResult<>();
		// An empty pk skips the duplicate check, because isStarted returns false for it, and a
		// fresh unique id is used as the business key instead.
		String pk = busDataStartVo.getPk();
        String data = busDataStartVo.getData();
        String flowKey = busDataStartVo.getFlowKey();
        IbpsProcInstCmd cmd = null;
        try {
            if (isStarted(pk, flowKey)) {
                throw new BaseException("该数据已有关联的流程实例");
            }
            cmd = getStartCmd(flowKey,"",data,StringUtil.isNotEmpty(pk)?pk:UniqueIdUtil.getId());
            IBpmProcInst bpmProcInst = bpmProcInstService.startProcInst(cmd);
            // The business key is returned as "dataId", so a caller that sent no pk learns the
            // generated id.
            result.addVariable("dataId", bpmProcInst.getBizKey());
            result.setMessage("启动流程成功");
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

	/**
	 * 业务数据异步启动流程（编辑页）
	 *
	 * @param busDataStartVo
	 */
	@ApiOperation(value = "业务数据异步启动流程（编辑页）", notes = "业务数据异步 启动流程（编辑页）", hidden = true, extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
	public APIResult<String> startFlowFromEditAsync(@ApiParam(name = "busDataStartVo", value = "业务数据请求数据对象", required = true) @RequestBody(required = true) BusDataStartVo busDataStartVo) {
		APIResult<String> result = new APIResult<>();
		String pk = busDataStartVo.getPk();
		String data = busDataStartVo.getData();
		String flowKey = busDataStartVo.getFlowKey();
		IbpsProcInstCmd cmd = null;
		try {
			// Same check and command as the synchronous edit start, but with an asynchronous
			// start. No dataId is returned, so a generated business key is not reported back.
			if (isStarted(pk, flowKey)) {
				throw new BaseException("该数据已有关联的流程实例");
			}
			cmd = getStartCmd(flowKey,"",data,StringUtil.isNotEmpty(pk)?pk:UniqueIdUtil.getId());
			bpmProcInstService.startProcInstAsync(cmd);
			result.setMessage("提交流程成功");
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
}
