/*
 * Serves a user's 常用语 records with list, detail, save, batch delete, a second list operation built
 * on the repository's queryIncludeNull, and a set-default action. The plain list and save are tied
 * to the current user from ContextUtil: the list is always narrowed to rows created by that user,
 * and save overwrites the creator with that user. Saving goes through BpmCommonStatmentService,
 * whose returned text becomes the result message, while delete and set-default act on domain
 * objects produced by the repository. Every operation catches exceptions and returns them as
 * ERROR_BPMN error results.
 */
package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.monitor.StopWatchUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.IBpmCommonStatmentMgrService;
import com.lc.ibps.bpmn.api.IBpmCommonStatmentService;
import com.lc.ibps.bpmn.domain.BpmCommonStatment;
import com.lc.ibps.bpmn.persistence.entity.BpmCommonStatmentPo;
import com.lc.ibps.bpmn.repository.BpmCommonStatmentRepository;
import com.lc.ibps.bpmn.service.BpmCommonStatmentService;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.event.Level;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * <pre>
 * 描述：常用语 提供接口实现类
 * </pre>
 */
@Api(tags = "个人办公-常用语", value = "常用语管理")
@Service
public class BpmCommonStatmentProvider extends GenericProvider implements IBpmCommonStatmentService, IBpmCommonStatmentMgrService {
    /**
     * Used for reads and to create the domain objects that delete and set-default act on.
     */
    @Resource
    private BpmCommonStatmentRepository bpmCommonStatmentRepository;

    /**
     * Handles saving; its return value is passed through as the message shown to the caller.
     */
    @Resource
    private BpmCommonStatmentService bpmCommonStatmentService;

    /**
     * The caller's filter is kept, but an equality on CREATE_BY_ with the current user id is
     * always added, so rows created by others never appear whatever the request asks; if no
     * current user is available, the dereference throws and the catch turns it into an error
     * result.
     */
    @ApiOperation(value = "【常用语】列表", notes = "【常用语】列表(分页条件查询)数据")
    @Override
    public APIResult<APIPageList<BpmCommonStatmentPo>> query(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        APIResult<APIPageList<BpmCommonStatmentPo>> result = new APIResult<APIPageList<BpmCommonStatmentPo>>();
        try {
            QueryFilter queryFilter = getQueryFilter(request);
            User user = ContextUtil.getCurrentUser();
            queryFilter.addFilter("CREATE_BY_", user.getUserId(), QueryOP.EQUAL);
            List<BpmCommonStatmentPo> bpmCommonStatmentList = bpmCommonStatmentRepository.query(queryFilter);
            APIPageList<BpmCommonStatmentPo> apiPageList = this.getAPIPageList(bpmCommonStatmentList);
            result.setData(apiPageList);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    /**
     * Looks up by id without the creator restriction applied in the list.
     */
    @ApiOperation(value = "【常用语】明细页面", notes = "根据id查询对象信息")
    @Override
    public APIResult<BpmCommonStatmentPo> get(@ApiParam(name = "id", value = "查询id", required = true) @RequestParam(name = "id", required = true) String id) {
        APIResult<BpmCommonStatmentPo> result = new APIResult<BpmCommonStatmentPo>();
        try {
            BpmCommonStatmentPo bpmCommonStatment = bpmCommonStatmentRepository.get(id);
            result.setData(bpmCommonStatment);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    /**
     * The creator id is overwritten from the context before saving, so any createBy sent by the
     * client is discarded; the message comes from the service rather than a fixed string.
     */
    @ApiOperation(value = "保存信息", notes = "保存【常用语】信息"
        , extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Override
    public APIResult<Void> save(@ApiParam(name = "bpmCommonStatmentPo", value = "保存的数据", required = true) @RequestBody(required = true) BpmCommonStatmentPo bpmCommonStatmentPo) {
        APIResult<Void> result = new APIResult<Void>();
        try {
            bpmCommonStatmentPo.setCreateBy(ContextUtil.getCurrentUserId());
            String message = bpmCommonStatmentService.save(bpmCommonStatmentPo);
            result.setMessage(message);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    /**
     * An empty domain instance performs the delete for all ids in one call.
     */
    @ApiOperation(value = "批量删除", notes = "批量删除【常用语】记录"
        , extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Override
    public APIResult<Void> remove(@ApiParam(name = "ids", value = "查询id数组", required = true) @RequestParam(name = "ids", required = true) String[] ids) {
        APIResult<Void> result = new APIResult<Void>();
        try {
            BpmCommonStatment bpmCommonStatment = bpmCommonStatmentRepository.newInstance();
            bpmCommonStatment.deleteByIds(ids);
            result.setMessage("删除常用语成功");
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    /**
     * Times three stages under one stop-watch id: filter preparation, the findByParams lookup and
     * the queryIncludeNull query. The timings are printed in the finally block, so they are
     * emitted even when a step fails.
     */
    @ApiOperation(value = "queryIncludeNull", notes = "queryIncludeNull")
    @Override
    public APIResult<APIPageList<BpmCommonStatmentPo>> queryIncludeNull(@ApiParam(name = "request", value = "传入请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        APIResult<APIPageList<BpmCommonStatmentPo>> result = new APIResult<APIPageList<BpmCommonStatmentPo>>();
        // A fresh unique id keys this call's stop watch; the same id and step name must be passed
        // to every later stop-watch call.
        String localId = UniqueIdUtil.getId();
        String step = "stop watch query include null";
        StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "query include null");

        try {
            QueryFilter queryFilter = getQueryFilter(request);

            // An action request parameter takes priority and is added to the filter as the ACTION_
            // param; without it, the ACTION_ value already in the filter params is read back and
            // may be null. Example: action=x puts x both into the filter and into the lookup
            // below.
            String action = request.getParameter("action");
            String curUser = request.getParameter("curUser");
            if (BeanUtils.isNotEmpty(action)) {
                queryFilter.addParamsFilter("ACTION_", action);
            } else {
                action = (String) queryFilter.getParams().get("ACTION_");
            }

            // The creator restriction is optional here and applies only when curUser is exactly
            // the string true; any other value, including TRUE, leaves the filter open to all
            // creators.
            if (BeanUtils.isNotEmpty(curUser) && "true".equals(curUser)) {
                queryFilter.addFilter("CREATE_BY_", ContextUtil.getCurrentUserId(), QueryOP.EQUAL);
            }

            StopWatchUtil.stopAndStartNewLocal(localId, step, "bpmCommonStatmentRepository.findByParams");
            // This lookup always uses the current user id, whatever curUser says, and its first
            // row, if any, is returned as the result variable def alongside the page data.
            List<BpmCommonStatmentPo> bpmCommonStatmentPoList = bpmCommonStatmentRepository.findByParams(action, ContextUtil.getCurrentUserId(), null, "Y");

            if (BeanUtils.isNotEmpty(bpmCommonStatmentPoList)) {
                result.addVariable("def", bpmCommonStatmentPoList.get(0));
            }

            StopWatchUtil.stopAndStartNewLocal(localId, step, "bpmCommonStatmentRepository.queryIncludeNull");
            // The page itself comes from the filter built above and does not depend on the def
            // lookup.
            List<BpmCommonStatmentPo> bpmCommonStatmentList = bpmCommonStatmentRepository.queryIncludeNull(queryFilter);
            APIPageList<BpmCommonStatmentPo> apiPageList = this.getAPIPageList(bpmCommonStatmentList);
            result.setData(apiPageList);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        } finally {
            StopWatchUtil.stopAndPrintLocal(localId, step);
        }
        return result;
    }

    /**
     * Loads the stored record by id and wraps it in a domain object before calling setDefault, so
     * the action works from the persisted values and takes only the id from the request.
     */
    @ApiOperation(value = "设置默认常用语", notes = "设置默认常用语"
        , extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Override
    public APIResult<Void> setDefault(@ApiParam(name = "id", value = "查询id", required = true) @RequestParam(name = "id", required = true) String id) {
        APIResult<Void> result = new APIResult<Void>();
        try {
            BpmCommonStatmentPo po = bpmCommonStatmentRepository.get(id);
            BpmCommonStatment bpmCommonStatment = bpmCommonStatmentRepository.newInstance(po);
            bpmCommonStatment.setDefault();
            result.setMessage("设置默认常用语成功");
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }
}
