/*
 * Process definitions are exposed here as service operations: listing, lookup, save, copy, delete,
 * categorising, deploying, suspending and recovering, export and import, and per-user favorites.
 * Nearly every operation builds an APIResult and turns any exception into an error result through
 * setExceptionResult with the BPMN error code, so callers read the result's status instead of
 * catching. The raw XML operation is the exception: it writes straight to the HTTP response and
 * only logs I/O failures. Write operations mostly ask the repository for a domain object via
 * newInstance and call a domain method, or hand off to BpmDefineService. Export and import stage
 * files in temporary directories and remove them in finally blocks.
 */
package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.api.base.query.Direction;
import com.lc.ibps.api.base.query.FieldSort;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.bo.persistence.entity.BoDefPo;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.FileUtil;
import com.lc.ibps.base.core.util.ZipUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.mybatis.domain.DefaultFieldSort;
import com.lc.ibps.base.db.mybatis.domain.DefaultPage;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.utils.PageUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.base.web.util.AppFileUtil;
import com.lc.ibps.bpmn.api.IBpmDefinitionMgrService;
import com.lc.ibps.bpmn.api.IBpmDefinitionService;
import com.lc.ibps.bpmn.api.define.IBpmDefineReader;
import com.lc.ibps.bpmn.api.model.define.IBpmDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcDefine;
import com.lc.ibps.bpmn.api.model.define.IBpmProcExtendDefine;
import com.lc.ibps.bpmn.api.model.node.IExtForm;
import com.lc.ibps.bpmn.api.service.BpmDefineService;
import com.lc.ibps.bpmn.domain.BpmDefine;
import com.lc.ibps.bpmn.domain.BpmInst;
import com.lc.ibps.bpmn.domain.BpmInstHis;
import com.lc.ibps.bpmn.domain.BpmTask;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.repository.BpmInstHisRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.form.api.IBoDefService;
import com.lc.ibps.form.api.IFormDefService;
import com.lc.ibps.form.form.persistence.entity.FormBoPo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

/**
 * Serves both the read-side and the management-side definition interfaces from one bean, sharing
 * the same repositories.
 */
@Api(tags = {"流程定义"}, value = "流程定义数据")
@Service
public class BpmDefinitionProvider extends GenericProvider implements IBpmDefinitionService,IBpmDefinitionMgrService{
	
	// Some methods call init() before use, which fills this field from the application context
	// when injection left it null; the favorites, import, existence-check and form-key methods use
	// it directly.
	@Resource
	private BpmDefineRepository bpmDefineRepository;
	@Resource
	private BpmDefineService bpmDefineService;
	@Autowired
	private IFormDefService formDefService;
	@Autowired
	private IBoDefService boDefService;
	// Instance, history and task repositories are used only by setCategory to keep type ids in
	// step with the definitions.
	@Resource
	private BpmInstRepository bpmInstRepository;
	@Resource
	private BpmInstHisRepository bpmInstHisRepository;
	@Resource
	private BpmTaskRepository bpmTaskRepository;
	// Reads the parsed process model of a definition; queryByFormKey uses it to reach each
	// definition's global form.
	@Resource
	private IBpmDefineReader bpmDefineReader;
	
	// Fetches the repository bean only when the field is still null, so later calls reuse the same
	// instance.
	private void init(){
		if(null == bpmDefineRepository){
			bpmDefineRepository = AppUtil.getBean(BpmDefineRepository.class);
		}
	}

	
	@ApiOperation(
	        value = "流程定义列表(分页)",
	        notes = "根据传入参数查询，并返回流程定义列表"
	)
	@Override
	public APIResult<APIPageList<BpmDefinePo>> query(
			@ApiParam(name="request",value = "传入查询请求json字符串",required = true) @RequestBody(required=true)APIRequest request) {
		// On any failure below, the result carries the error state and has no page data.
		APIResult<APIPageList<BpmDefinePo>> result = new APIResult<APIPageList<BpmDefinePo>>();
		try {
			// Paging, sorting and plain parameters come from the request; the extra filters below
			// are added on top.
			QueryFilter queryFilter = getQueryFilter(request);
			
			//转换formKey为queryFilter
			String formKey = RequestUtil.getString(request, "formKey", "");
			//转换boId为queryFilter
			String boId = RequestUtil.getString(request, "boId", "");
			//需要排除的流程定义key
			String filter = RequestUtil.getString(request, "filter", "");
			
			//根据formKey或boId确定BO，按BO过滤流程定义
			if(StringUtil.isNotEmpty(formKey)){
				// A non-empty formKey wins over any boId sent in the request: boId is replaced by
				// the BO bound to that form, e.g. formKey "f1" with boId "b2" ends up filtering on
				// f1's BO.
				APIResult<FormBoPo> formBoResult = formDefService.getFormBoByFormKey(formKey);
				if(!formBoResult.isSuccess()){
					// A failed form-service call is rethrown so the catch block below reports it
					// as a BPMN error.
					throw new BaseException(formBoResult.getCause());
				}
				FormBoPo formBo = formBoResult.getData();
				boId = formBo.getBoId();
			}
			
			if(StringUtil.isNotEmpty(boId)){
				APIResult<BoDefPo> boDefResult = boDefService.get(boId);
				if(!boDefResult.isSuccess()){
					throw new BaseException(boDefResult.getCause());
				}
				BoDefPo boDefPo = boDefResult.getData();
				// Definitions must match both the BO code and the BO version, so one bound to an
				// older version of the same BO is left out.
				queryFilter.addFilter("BO_CODE_", boDefPo.getCode(), QueryOP.EQUAL);
				queryFilter.addFilter("BO_VERSION_", boDefPo.getVersion(), QueryOP.EQUAL);
			}
			
			if(StringUtil.isNotEmpty(filter)) {
				// The filter string is applied as a NOT IN on the definition key, excluding those
				// keys from the list.
				queryFilter.addFilter("DEF_KEY_", filter, QueryOP.NOTIN);
			}
			
			// Restricts the list to main-version rows, one row per definition rather than one per
			// version.
			queryFilter.addFilter("is_main_", "Y", QueryOP.EQUAL);
			
			List<FieldSort> fieldSorts=queryFilter.getFieldSortList();
			// With no sort from the caller, the newest-updated definitions come first.
			if(BeanUtils.isEmpty(fieldSorts)){
				fieldSorts=new ArrayList<FieldSort>();
				fieldSorts.add(new DefaultFieldSort("update_time_", Direction.DESC));
				queryFilter.setFieldSortList(fieldSorts);
			}
			
			User curUser = ContextUtil.getCurrentUser();
			// Super-user scope needs both a super user and a request isSuper that is not false
			// (default true); a super user sending isSuper=false is queried like an ordinary user.
			Boolean isSuper = curUser.isSuper() && RequestUtil.getBoolean(request, "isSuper", true);
			init();
			// The user id and scope flag are passed to the repository, which narrows the rows by
			// them.
			List<BpmDefinePo> bpmDefineList = bpmDefineRepository.query(queryFilter,curUser.getUserId(), isSuper);
			APIPageList<BpmDefinePo> apiPageList=this.getAPIPageList(bpmDefineList);
			result.setData(apiPageList);
			result.setMessage("流程定义列表查询成功！");
		}catch (Exception e) {
			this.setExceptionResult(result,StateEnum.ERROR_BPMN.getCode(),StateEnum.ERROR_BPMN.getText(),e);	
		}
		return result;
	}
	

    @ApiOperation(
            value = "查询",
            notes = "根据id查询"
    )
	@Override
	public APIResult<BpmDefinePo> get(
			@ApiParam(name="defId",value="查询id",required=true) @RequestParam(name="defId",required=true) String defId) {
		// Errors are reported through the result; the found definition, as returned by the
		// repository, is placed in the data.
		APIResult<BpmDefinePo> result = new APIResult<BpmDefinePo>();
		try {
			init();
			BpmDefinePo bpmDefine = bpmDefineRepository.get(defId);
			result.setData(bpmDefine);
		} catch (Exception e) {
			this.setExceptionResult(result,StateEnum.ERROR_BPMN.getCode(),StateEnum.ERROR_BPMN.getText(),e);	
		}
		return result;
	}
	
	
    @ApiOperation(
            value = "根据流程定义key查询",
            notes = "根据流程定义key查询"
    )
	@Override
	public APIResult<BpmDefinePo> getByDefKey(
			@ApiParam(name="defKey",value="流程定义key",required=true) @RequestParam(name="defKey",required=true) String defKey) {
		// Looks up by definition key rather than id; the result is filled the same way as get.
		APIResult<BpmDefinePo> result= new APIResult<BpmDefinePo>();
		try {
			init();
			BpmDefinePo bpmDefine = bpmDefineRepository.getByDefKey(defKey);
			result.setData(bpmDefine);
		} catch (Exception e) {
			this.setExceptionResult(result,StateEnum.ERROR_BPMN.getCode(),StateEnum.ERROR_BPMN.getText(),e);	
		}
		return result;
	}


	@ApiOperation(
            value = "保存【流程定义】信息",
            notes = "保存【流程定义】信息",
            extensions = @Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})
	)
	@Override
	public APIResult<Void> save(
			@ApiParam(name="bpmDefinePo",value="保存的数据",required = true) @RequestBody(required=true)BpmDefinePo bpmDefinePo) {
		// The posted record is wrapped in a domain object, and that object's save persists it.
		APIResult<Void> result= new APIResult<Void>();
		try {
			init();
			BpmDefine bpmDefine = bpmDefineRepository.newInstance(bpmDefinePo);
			bpmDefine.save();
			result.setMessage("保存流程定义成功");
		} catch (Exception e) {
			this.setExceptionResult(result,StateEnum.ERROR_BPMN.getCode(),StateEnum.ERROR_BPMN.getText(),e);	
		}
		return result;
	}


	@ApiOperation(
            value = "复制【流程定义】信息",
            notes = "复制一条数据，用新的key保存",
            extensions = @Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})
	)
	@Override
	public APIResult<Void> copy(
			@ApiParam(name="oldDefId",value="老数据defId",required=true) @RequestParam(name="oldDefId",required=true)String oldDefId,
			@ApiParam(name="newDefKey",value="新数据newDefKey",required=true) @RequestParam(name="newDefKey",required=true)String newDefKey) {
		// The domain object is created empty because copy loads the source itself by oldDefId.
		APIResult<Void> result= new APIResult<Void>();
		try {
			init();
			BpmDefine bpmDefine =bpmDefineRepository.newInstance();
			// The current user is passed as the copier; the last two arguments are left null here.
			bpmDefine.copy(oldDefId, newDefKey, ContextUtil.getCurrentUserId(),null,null);
			result.setMessage("复制流程定义成功");
		} catch (Exception e) {
			this.setExceptionResult(result,StateEnum.ERROR_BPMN.getCode(),StateEnum.ERROR_BPMN.getText(),e);	
		}
		return result;
	}

	

	@ApiOperation(
            value = "删除",
            notes = "批量删除【流程定义】记录",
            extensions = @Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})
	)
	@Override
	public APIResult<Void> remove(
			@ApiParam(name="defIds",value="defIds",required=true) @RequestParam(name="defIds",required=true) String[] defIds) {
		// Removal happens only after cannotDelete returns; if it throws, the catch below reports
		// the error and removeByDefIds is never reached.
		APIResult<Void> result= new APIResult<Void>();
		try {
			// Built without a request, so it carries only a default filter for the permission
			// check.
			QueryFilter queryFilter = getQueryFilter();
			User curUser = ContextUtil.getCurrentUser();
			init();
			// Checks the ids against the current user and super-user flag before anything is
			// deleted.
			bpmDefineRepository.cannotDelete(queryFilter,curUser.getUserId(), curUser.isSuper(), defIds);
			BpmDefine bpmDefine =bpmDefineRepository.newInstance();
			bpmDefine.removeByDefIds(defIds);
			result.setMessage("删除流程定义成功");
		} catch (Exception e) {
			this.setExceptionResult(result,StateEnum.ERROR_BPMN.getCode(),StateEnum.ERROR_BPMN.getText(),e);	
		}
		return result;
	}


	@ApiOperation(
            value = "清除测试状态流程的测试数据",
            notes = "清除测试状态流程的测试数据",
            extensions = @Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})
	)
	@Override
	public APIResult<Void> cleanData(
			@ApiParam(name="defId",value="defId",required=true) @RequestParam(name="defId",required = true)String defId) {
		APIResult<Void> result= new APIResult<Void>();
		try {
			// Delegated entirely to the service, which clears test data for the given definition
			// id.
			bpmDefineService.cleanData(defId);
			result.setMessage("清除数据成功");
		} catch (Exception e) {
			this.setExceptionResult(result,StateEnum.ERROR_BPMN.getCode(),StateEnum.ERROR_BPMN.getText(),e);	
		}
		return result;
	}

	
	@ApiOperation(
            value = "设置分类",
            notes = "设置分类",
            extensions = @Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})
	)
	@Override
	public APIResult<Void> setCategory(
			@ApiParam(name="typeId",value="类型id",required=true) @RequestParam(name="typeId",required=true)String typeId,
			@ApiParam(name="defIds",value="defIds",required=true) @RequestParam(name="defIds",required=true) String[] defIds) {
		// defIds is turned into a list before the try block and shared by all four updates below.
		APIResult<Void> result= new APIResult<Void>();
		List<String> list=Arrays.asList(defIds);
		try{
			init();
			// The type id is written to definitions, then running instances, then historic
			// instances, then tasks, one call each in this order.
			BpmDefine bpmDefine =bpmDefineRepository.newInstance();
			bpmDefine.updateDefineType(typeId, list);
			BpmInst bpmInst=bpmInstRepository.newInstance();
			bpmInst.updateTypeIdByDefId(typeId,list);
			BpmInstHis bpmInstHis=bpmInstHisRepository.newInstance();
			bpmInstHis.updateTypeIdByDefId(typeId,list);
			BpmTask bpmTask=bpmTaskRepository.newInstance();
			bpmTask.updateTypeIdByDefId(typeId,list);
			result.setMessage("设置分类成功!");
		}catch (Exception ex) {
			this.setExceptionResult(result,StateEnum.ERROR_BPMN.getCode(),StateEnum.ERROR_BPMN.getText(),ex);
		}
		return result;
	}


	@ApiOperation(
            value = "返回流程设计生成的",
            notes = "返回流程设计生成的"
	)
	@Override
	public void bpmnXml(
			@ApiParam(name="defId",value="defId",required=true) @RequestParam(name="defId",required=true)String defId,
			@ApiParam(name="type",value="type类型",required=true) @RequestParam(name="type",required=true)String type) {
		// The content type with UTF-8 charset is set before getWriter so the writer encodes with
		// that charset.
		getResponse().setContentType("text/xml;charset=utf-8");
		try {
			PrintWriter writer=getResponse().getWriter();
			init();
			// The second argument asks the repository for a record that includes the XML bodies
			// read below.
			BpmDefinePo po = bpmDefineRepository.getByDefId(defId, true);
			String xml="";
			// Only "bpmn" (any letter case) returns the BPMN XML; every other type value returns
			// the definition XML.
			if(type.equalsIgnoreCase("bpmn")){
				xml=po.getBpmnXml();
			}else{
				xml=po.getDefXml();
			}
			writer.print(xml);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
	}


	@ApiOperation(
            value = "发布流程定义",
            notes = "发布流程定义",
            extensions = @Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})
	)
	@Override
	public APIResult<Void> deploy(
			@ApiParam(name="defId",value="defId",required=true) @RequestParam(name="defId",required=true)String defId) {
		APIResult<Void> result= new APIResult<Void>();
		try {
			init();
			// Loaded through the read interface and cast back to the persistence type so it can be
			// wrapped as a domain object.
			IBpmDefine bpmDefinition = bpmDefineRepository.get(defId);
			BpmDefine bpmDefineDomain = bpmDefineRepository.newInstance((BpmDefinePo)bpmDefinition);
			// Deployment is carried out by the domain object wrapping the loaded record.
			bpmDefineDomain.deploy();
			result.setMessage("发布流程定义成功!");
		} catch (Exception e) {
			this.setExceptionResult(result,StateEnum.ERROR_BPMN.getCode(),StateEnum.ERROR_BPMN.getText(),e);	
		}
		return result;
	}


	@ApiOperation(
            value = "导出流程定义对象",
            notes = "导出格式为*.zip的流程定义对象，zip文件包含多个xml文件，每一个xml文件都是一个流程定义对象"
	)
	@Override
	public APIResult<Void> export(
			@ApiParam(name="ids",value="ids",required=true) @RequestParam(name="ids",required=true)String[] ids) {
		APIResult<Void> result= new APIResult<Void>();
		// Kept outside the try so the finally block can delete whatever was created before a
		// failure.
		String realFilePath=null;
		String zipFilePath=null;
		try {
			init();
			List<String> idList=Arrays.asList(ids);
			String rootRealPath= AppFileUtil.getRealPath("/"+AppFileUtil.TEMP_PATH);
			// A unique id per call gives each export its own directory and archive name, so
			// simultaneous exports do not share files.
			String uuid = UniqueIdUtil.getId();
			//文件名
			String fileName = "bpmDef_" + uuid;
			realFilePath=rootRealPath+File.separator+fileName;
			// Writes the selected definitions as XML files into the new directory.
			bpmDefineRepository.export(idList,realFilePath);
			//将目录压缩到文件
			ZipUtil.zip(realFilePath, true);
			//用于服务器清除的压缩文件
			String zipFileName=fileName+".zip";
			// The archive path is expected to be the directory's path plus ".zip", in the same
			// temporary folder.
			zipFilePath=rootRealPath+File.separator+zipFileName;
			// On success the zip is streamed as a download in the response; the result carries no
			// message.
			com.lc.ibps.base.web.util.RequestUtil.downLoadFile(this.getRequest(), this.getResponse(),zipFilePath, zipFileName);
		} catch (Exception e) {
			this.setExceptionResult(result,StateEnum.ERROR_BPMN.getCode(),StateEnum.ERROR_BPMN.getText(),e);	
		}finally{
			//删除压缩文件及目录
			if(realFilePath!=null) {
				File dir = new File(realFilePath);
				if (dir.exists())FileUtil.deleteDir(dir);
				if (zipFilePath!=null) {
					File zip = new File(zipFilePath);
					if (zip.exists())FileUtil.deleteFile(zipFilePath);
				}
			}
		}
		return result;
	}


	@ApiOperation(
            value = "导入流程定义",
            notes = "导入流程定义",
            extensions = @Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})
	)
	@Override
	public APIResult<Void> importBpm(
			@ApiParam(name="multipartFile",value="multipartFile文件",required=true) @RequestParam(name="multipartFile",required=true) MultipartFile multipartFile) {
		// Import stages the uploaded archive in a directory that is removed afterwards.
		APIResult<Void> result= new APIResult<Void>();
		String unZipFilePath=null;
		try {
			// Unpacks the upload and returns the directory holding its files.
			unZipFilePath=AppFileUtil.unZipFile(multipartFile);
			BpmDefine bpmDefineDomain = bpmDefineRepository.newInstance();
			// The current user is recorded as the importer.
			bpmDefineDomain.importBpm(unZipFilePath, ContextUtil.getCurrentUserId());
			
			result.setMessage("导入成功!");
		} catch (Exception e) {
			this.setExceptionResult(result,StateEnum.ERROR_BPMN.getCode(),StateEnum.ERROR_BPMN.getText(),e);	
		}finally{
			// Any cleanup failure is swallowed, including when unzipping failed and no path was
			// set, so it never replaces the import result.
			try {
				//清除文件
				File unZipDir=new File(unZipFilePath);
				if(unZipDir.exists()){
					FileUtil.deleteDir(unZipDir);
				}
			} catch (Exception e) {
			}
		} 
		return result;
	}


	@ApiOperation(
             value = "挂起流程定义",
             notes = "挂起流程定义",
             extensions = @Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})
	)
	@Override
	public APIResult<Void> suspend(
			@ApiParam(name="defId",value="defId",required=true) @RequestParam(name="defId",required=true)String defId,
			@ApiParam(name="cascade",value="cascade",required=true) @RequestParam(name="cascade",required=true)Boolean cascade) {
		APIResult<Void> result= new APIResult<Void>();
		try {
			// cascade is forwarded as given; the third argument is null here.
			bpmDefineService.suspendProcDefById(defId, cascade, null);
			result.setMessage("挂起流程定义成功");
		} catch (Exception e) {
			this.setExceptionResult(result,StateEnum.ERROR_BPMN.getCode(),StateEnum.ERROR_BPMN.getText(),e);	
		}
		return result;
	}


	@ApiOperation(
            value = "恢复流程定义",
            notes = "恢复流程定义",
            extensions = @Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})
	)
	@Override
	public APIResult<Void> recover(
			@ApiParam(name="defId",value="defId",required=true) @RequestParam(name="defId",required=true)String defId,
			@ApiParam(name="cascade",value="cascade",required=true) @RequestParam(name="cascade",required=true)Boolean cascade) {
		APIResult<Void> result= new APIResult<Void>();
		try {
			// Mirrors suspend: cascade is forwarded and the third argument is null.
			bpmDefineService.recoverProcDefById(defId, cascade, null);
			result.setMessage("恢复流程定义成功");
		} catch (Exception e) {
			this.setExceptionResult(result,StateEnum.ERROR_BPMN.getCode(),StateEnum.ERROR_BPMN.getText(),e);	
		}
		return result;
	}


	@ApiOperation(
            value = "批量挂起流程定义",
            notes = "批量挂起流程定义",
            extensions = @Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})
	)
	@Override
	public APIResult<Void> batchSuspend(
			@ApiParam(name="defIds",value="defIds",required=true) @RequestParam(name="defIds",required=true)String defIds,
			@ApiParam(name="cascade",value="cascade",required=true) @RequestParam(name="cascade",required=true)Boolean cascade) {
		APIResult<Void> result= new APIResult<Void>();
		try {
			// Unlike remove, the ids arrive as one string and the service is left to split them.
			bpmDefineService.batchSuspendProcDefById(defIds, cascade, null);
			result.setMessage("挂起流程定义成功");
		} catch (Exception e) {
			this.setExceptionResult(result,StateEnum.ERROR_BPMN.getCode(),StateEnum.ERROR_BPMN.getText(),e);	
		}
		return result;
	}


	@ApiOperation(
            value = "批量恢复流程定义",
            notes = "批量恢复流程定义",
            extensions = @Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})
	)
	@Override
	public APIResult<Void> batchRecover(
			@ApiParam(name="defIds",value="defIds",required=true) @RequestParam(name="defIds",required=true)String defIds,
			@ApiParam(name="cascade",value="cascade",required=true) @RequestParam(name="cascade",required=true)Boolean cascade) {
		APIResult<Void> result= new APIResult<Void>();
		try {
			// Same single-string id form as batchSuspend.
			bpmDefineService.batchRecoverProcDefById(defIds, cascade, null);
			result.setMessage("恢复流程定义成功");
		} catch (Exception e) {
			this.setExceptionResult(result,StateEnum.ERROR_BPMN.getCode(),StateEnum.ERROR_BPMN.getText(),e);	
		}
		return result;
	}


	@ApiOperation(
            value = "流程收藏",
            notes = "流程收藏",
            extensions = @Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})
	)
	@Override
	public APIResult<Void> saveFavorites(
			@ApiParam(name="defIds",value="defIds",required=true) @RequestParam(name="defIds",required=true)String[] defIds) {
		APIResult<Void> result= new APIResult<Void>();
		try {
			BpmDefine bpmDefine =bpmDefineRepository.newInstance();
			// Favorites are stored against the current user, so each user keeps a separate set.
			bpmDefine.saveFavorites(ContextUtil.getCurrentUserId(),defIds);
			result.setMessage("流程收藏成功！");
		} catch (Exception e) {
			this.setExceptionResult(result,StateEnum.ERROR_BPMN.getCode(),StateEnum.ERROR_BPMN.getText(),e);	
		}
		return result;
	}


	@ApiOperation(
            value = "取消流程收藏",
            notes = "取消流程收藏",
            extensions = @Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})
	)
	@Override
	public APIResult<Void> removeFavorites(
			@ApiParam(name="defIds",value="defIds",required=true) @RequestParam(name="defIds",required=true)String[] defIds) {
		APIResult<Void> result= new APIResult<Void>();
		try {
			BpmDefine bpmDefine =bpmDefineRepository.newInstance();
			// Removes only the current user's favorites for these ids.
			bpmDefine.removeFavorites(ContextUtil.getCurrentUserId(),defIds);
			result.setMessage("取消流程收藏成功！");
		} catch (Exception e) {
			this.setExceptionResult(result,StateEnum.ERROR_BPMN.getCode(),StateEnum.ERROR_BPMN.getText(),e);	
		}
		return result;
	}


	@ApiOperation(
            value = "流程收藏排序",
            notes = "流程收藏排序",
            extensions = @Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})
	)
	@Override
	public APIResult<Void> sortFavorites(
			@ApiParam(name="sort",value="sort", required = false) @RequestParam(name="sort", required = false, defaultValue = "up")String sort,
			@ApiParam(name="defIds",value="defIds",required=true) @RequestParam(name="defIds",required=true)String[] defIds) {
		APIResult<Void> result= new APIResult<Void>();
		try {
			BpmDefine bpmDefine =bpmDefineRepository.newInstance();
			// sort defaults to "up" when absent; its meaning is left to the domain method.
			bpmDefine.sortFavorites(ContextUtil.getCurrentUserId(),sort, defIds);
			result.setMessage("流程收藏排序成功！");
		} catch (Exception e) {
			this.setExceptionResult(result,StateEnum.ERROR_BPMN.getCode(),StateEnum.ERROR_BPMN.getText(),e);	
		}
		return result;
	}


	@ApiOperation(
            value = "检查流程定义是否存在",
            notes = "检查流程定义是否存在"
	)
	@Override
	public APIResult<Boolean> checkExist(
			@ApiParam(name="defId",value="defId", required = false) @RequestParam(name="defId", required = false)String defId,
			@ApiParam(name="defKey",value="defKey", required = false) @RequestParam(name="defKey", required = false)String defKey) {
		APIResult<Boolean> result= new APIResult<Boolean>();
		try {
			// Stays null when neither id nor key is given, which reports false.
			BpmDefinePo po=null;
			// defId takes precedence; defKey is used only when defId is empty.
			if(StringUtil.isNotEmpty(defId)){
				po=bpmDefineRepository.getByDefId(defId);
			}else if(StringUtil.isNotEmpty(defKey)){
				po=bpmDefineRepository.getByDefKey(defKey);
			}
			// A missing definition is a normal answer of false with a message, not an error state.
			if (BeanUtils.isNotEmpty(po)) {
				result.setData(true);
			} else {
				result.setData(false);
				result.setMessage("流程定义不存在");
			}
		} catch (Exception e) {
			this.setExceptionResult(result,StateEnum.ERROR_BPMN.getCode(),StateEnum.ERROR_BPMN.getText(),e);	
		}
		return result;
	}
	
	@ApiOperation(
	        value = "根据表单key查询流程定义",
	        notes = "根据表单key查询流程定义"
	)
	@Override
	public APIResult<APIPageList<BpmDefinePo>> queryByFormKey(
			@ApiParam(name="request",value = "传入查询请求json字符串",required = true) @RequestBody(required=true)APIRequest request) {
		APIResult<APIPageList<BpmDefinePo>> result = new APIResult<APIPageList<BpmDefinePo>>();
		try {
			// A null page means the database query returns every matching row; paging is applied
			// in memory after filtering.
			DefaultPage page = null;
			String formKey = RequestUtil.getString(request, "formKey");
			// formKey is required here, unlike query where it is optional.
			if(StringUtil.isEmpty(formKey)){
				throw new BaseException("formKey不能为空");
			}
			// Uses the request's parameters and sorts without its paging.
			QueryFilter queryFilter = getQueryFilter(request.getParameters(), request.getSorts(),page);
			List<BpmDefinePo> bpmDefinePoList = bpmDefineRepository.query(queryFilter);
			List<BpmDefinePo> resultList = new ArrayList<>();
			IBpmProcDefine<IBpmProcExtendDefine> bpmProcDefine = null;
			IBpmProcExtendDefine bpmProcExtendDefine = null;
			IExtForm globalForm = null;
			for (BpmDefinePo bpmDefinePo : bpmDefinePoList) {
				// Each row's parsed model is read to find its global form, one lookup per
				// definition found.
				bpmProcDefine = bpmDefineReader.getBpmProcDefine(bpmDefinePo.getDefId());
				bpmProcExtendDefine = bpmProcDefine.getBpmProcExtendDefine();
				globalForm = bpmProcExtendDefine.getGlobalForm();
				// Definitions with no global form are skipped.
				if(BeanUtils.isEmpty(globalForm)){
					continue;
				}
				// Keeps only definitions whose global form value equals the requested formKey
				// exactly.
				if(!formKey.equals(globalForm.getFormValue())){
					continue;
				}
				resultList.add(bpmDefinePo);
			}
			APIPageList<BpmDefinePo> data = null;
			// Without a page request the whole filtered list is returned as one page.
			if(BeanUtils.isEmpty(request.getRequestPage())){
				data = this.getAPIPageList(resultList);
			}else{
				// Pages the filtered list in memory with pageNo and limit, using the list size as
				// the total; e.g. 25 matches, page 2, limit 10 gives items 11 to 20.
				data = this.getAPIPageList(PageUtil.buildList(resultList, request.getRequestPage().getPageNo(), request.getRequestPage().getLimit(), resultList.size()));
			}
			result.setData(data);
		}catch (Exception e) {
			this.setExceptionResult(result,StateEnum.ERROR_BPMN.getCode(),StateEnum.ERROR_BPMN.getText(),e);	
		}
		return result;
	}

}
