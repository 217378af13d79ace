/*
 * Serves the flow 分管授权 records with list, detail, save and batch delete operations backed by
 * BpmAuthRepository. Reads return persistence objects and writes go through a BpmAuth domain
 * object made by the repository. The list operation runs in two phases: the query runs while the
 * repository's skip-internal flag is set, then buildInternal is applied to the fetched list while
 * the build-internal flag is set. Each operation catches any exception and reports it as an
 * ERROR_BPMN error result.
 */
package com.lc.ibps.bpmn.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.bpmn.api.IBpmAuthMgrService;
import com.lc.ibps.bpmn.api.IBpmAuthService;
import com.lc.ibps.bpmn.domain.BpmAuth;
import com.lc.ibps.bpmn.persistence.entity.BpmAuthPo;
import com.lc.ibps.bpmn.repository.BpmAuthRepository;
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
 * 描述：流程分管授权 提供接口实现类
 * </pre>
 */
@Api(tags = "流程分管授权", value = "流程分管授权控制类")
@Service
public class BpmAuthProvider extends GenericProvider implements IBpmAuthService, IBpmAuthMgrService {
    /**
     * Injected repository, used for reads, for the two-phase flag handling in the list and as the
     * factory for domain objects.
     */
    @Resource
    private BpmAuthRepository bpmAuthRepository;

    @ApiOperation(value = "【流程分管授权】列表", notes = "【流程分管授权】列表(分页条件查询)数据")
    @Override
    public APIResult<APIPageList<BpmAuthPo>> query(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        APIResult<APIPageList<BpmAuthPo>> result = new APIResult<APIPageList<BpmAuthPo>>();
        try {
            QueryFilter queryFilter = getQueryFilter(request);
            // The skip flag is set right before the query and removed right after it, so it
            // brackets only this query call; keep the pair adjacent when adding steps.
            bpmAuthRepository.setSkipInternal();
            List<BpmAuthPo> bpmAuthList = bpmAuthRepository.query(queryFilter);
            bpmAuthRepository.removeSkipInternal();
            // A second pass works on the already-fetched list, bracketed by its own set/remove
            // pair in the same way; the page is built only after both passes have run.
            bpmAuthRepository.setBuildInternal();
            bpmAuthRepository.buildInternal(bpmAuthList);
            bpmAuthRepository.removeBuildInternal();
            APIPageList<BpmAuthPo> apiPageList = this.getAPIPageList(bpmAuthList);
            result.setData(apiPageList);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    /**
     * Plain lookup by id without the two-phase handling used in the list, so the returned record
     * has not been passed through buildInternal.
     */
    @ApiOperation(value = "【流程分管授权】明细页面", notes = "根据id查询对象信息")
    @Override
    public APIResult<BpmAuthPo> get(@ApiParam(name = "id", value = "查询id", required = true) @RequestParam(name = "id", required = true) String id) {
        APIResult<BpmAuthPo> result = new APIResult<BpmAuthPo>();
        try {
            BpmAuthPo bpmAuth = bpmAuthRepository.get(id);
            result.setData(bpmAuth);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    /**
     * Wraps the posted data in a domain object that persists itself; the success message is set
     * only if save returns without throwing.
     */
    @ApiOperation(value = "保存信息", notes = "保存【流程分管授权】信息"
        , extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Override
    public APIResult<Void> save(@ApiParam(name = "bpmAgentDefPo", value = "保存的数据", required = true) @RequestBody(required = true) BpmAuthPo bpmAuthPo) {
        APIResult<Void> result = new APIResult<Void>();
        try {
            BpmAuth bpmAuth = bpmAuthRepository.newInstance(bpmAuthPo);
            bpmAuth.save();
            result.setMessage("保存流程分管授权成功");
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    /**
     * Deletes all given ids in one call on an empty domain instance; a failure is reported as an
     * error result rather than the success message.
     */
    @ApiOperation(value = "批量删除", notes = "批量删除【流程分管授权】记录"
        , extensions = {@Extension(properties = {@ExtensionProperty(name = "submitCtrl", value = "Y")})})
    @Override
    public APIResult<Void> remove(@ApiParam(name = "ids", value = "查询id数组", required = true) @RequestParam(name = "ids", required = true) String[] ids) {
        APIResult<Void> result = new APIResult<Void>();
        try {
            BpmAuth bpmAuth = bpmAuthRepository.newInstance();
            bpmAuth.deleteByIds(ids);
            result.setMessage("删除流程分管授权成功");
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }
}
