/*
 * Exposes the flow authorization definition records as a service with list, detail, save and batch
 * delete operations, each a thin layer over BpmAuthDefRepository. Reads (query, get) return
 * persistence objects straight from the repository, while writes (save, remove) go through a
 * BpmAuthDef domain object that the repository creates. Every method builds its own APIResult and
 * catches any exception, turning it into an ERROR_BPMN error result instead of letting it reach
 * the caller.
 */
package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.bpmn.api.IBpmAuthDefMgrService;
import com.lc.ibps.bpmn.api.IBpmAuthDefService;
import com.lc.ibps.bpmn.domain.BpmAuthDef;
import com.lc.ibps.bpmn.persistence.entity.BpmAuthDefPo;
import com.lc.ibps.bpmn.repository.BpmAuthDefRepository;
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

import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * <pre>
 * 描述：流程授权定义 提供接口实现类
 * </pre>
 */
@Api(tags = "流程授权定义", value = "流程授权定义控制类")
@Service
public class BpmAuthDefProvider extends GenericProvider implements IBpmAuthDefService, IBpmAuthDefMgrService {
    /**
     * Injected repository and the class's only collaborator, used both for reads and as the
     * factory for domain objects.
     */
    @Resource
    private BpmAuthDefRepository bpmAuthDefRepository;

    /**
     * Converts the request into a QueryFilter with the inherited helper, runs it and wraps the
     * returned list as a page, so filtering and paging come entirely from the request.
     */
    @ApiOperation(value = "【流程授权定义】列表", notes = "【流程授权定义】列表(分页条件查询)数据")
    @Override
    public APIResult<APIPageList<BpmAuthDefPo>> query(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        APIResult<APIPageList<BpmAuthDefPo>> result = new APIResult<APIPageList<BpmAuthDefPo>>();
        try {
            QueryFilter queryFilter = getQueryFilter(request);
            List<BpmAuthDefPo> bpmAuthDefList = bpmAuthDefRepository.query(queryFilter);
            APIPageList<BpmAuthDefPo> apiPageList = this.getAPIPageList(bpmAuthDefList);
            result.setData(apiPageList);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    /**
     * Returns whatever the repository holds for the given id as the result data, with no further
     * check here.
     */
    @ApiOperation(value = "【流程授权定义】明细页面", notes = "根据id查询对象信息")
    @Override
    public APIResult<BpmAuthDefPo> get(@ApiParam(name = "id", value = "查询id", required = true) @RequestParam(name = "id", required = true) String id) {
        APIResult<BpmAuthDefPo> result = new APIResult<BpmAuthDefPo>();
        try {
            BpmAuthDefPo bpmAuthDef = bpmAuthDefRepository.get(id);
            result.setData(bpmAuthDef);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    /**
     * Builds a domain object from the posted data and lets it persist itself; the success message
     * is set only after save returns, so a failure leaves the result carrying the error instead.
     */
    @ApiOperation(value = "保存信息", notes = "保存【流程授权定义】信息"
        , extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Override
    public APIResult<Void> save(@ApiParam(name = "bpmAuthDefPo", value = "保存的数据", required = true) @RequestBody(required = true) BpmAuthDefPo bpmAuthDefPo) {
        APIResult<Void> result = new APIResult<Void>();
        try {
            BpmAuthDef bpmAuthDef = bpmAuthDefRepository.newInstance(bpmAuthDefPo);
            bpmAuthDef.save();
            result.setMessage("保存流程授权定义成功");
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    /**
     * An empty domain instance is enough because deleteByIds receives the ids itself; every id in
     * the array goes through that single call.
     */
    @ApiOperation(value = "批量删除", notes = "批量删除【流程授权定义】记录"
        , extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Override
    public APIResult<Void> remove(@ApiParam(name = "ids", value = "查询id数组", required = true) @RequestParam(name = "ids", required = true) String[] ids) {
        APIResult<Void> result = new APIResult<Void>();
        try {
            BpmAuthDef bpmAuthDef = bpmAuthDefRepository.newInstance();
            bpmAuthDef.deleteByIds(ids);
            result.setMessage("删除流程授权定义成功");
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }
}
