/*
 * Serves the personal-office process center with per-user lists and counts of pending tasks,
 * handled and completed process instances, revocable instances and handled approval records. Each
 * request method reads the current user id from ContextUtil, builds a QueryFilter from the
 * APIRequest, adds user- or group-specific parameters, queries one of the BPM repositories, and
 * wraps the rows or count in an APIResult. Exceptions are caught and turned into an error result
 * carrying the ERROR_BPMN code, so callers inspect the result instead of catching. Group-based
 * pending queries first fetch the user's party entities, leaving out the "under" relation, and
 * reduce them to a map keyed by party type. Methods ending in 2 take no request: they call their
 * paged counterpart for page 1 of size 20 and, except pendingMatters2, unwrap the page into a
 * plain list. Many list methods time their phases with StopWatchUtil under a per-call id.
 */
package com.lc.ibps.office.provider;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.model.PartyEntity;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.monitor.StopWatchUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.constant.TaskType;
import com.lc.ibps.bpmn.api.service.BpmTaskService;
import com.lc.ibps.bpmn.helper.BpmInstBuilder;
import com.lc.ibps.bpmn.persistence.entity.BpmApprovePo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.persistence.model.BpmTaskVo;
import com.lc.ibps.bpmn.repository.BpmApproveRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.bpmn.utils.PartyUtil;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.cloud.utils.RequestUtil;
import com.lc.ibps.office.api.IBpmReceivedService;
import com.lc.ibps.org.api.IPartyEmployeeService;
import com.lc.ibps.org.api.IPartyEntityService;
import com.lc.ibps.org.party.persistence.entity.PartyEntityPo;
import com.lc.ibps.org.party.persistence.vo.ExceptRelationVo;
import com.lc.ibps.org.vo.IdKeyVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * <pre>
 * 描述：BPM接收的流程 Service
 * </pre>
 */
@Api(tags ="个人办公-流程中心",value="个人办公-流程中心")
@Service
public class BpmReceivedProvider extends GenericProvider implements IBpmReceivedService {
	
	/**
	 * Approval-record repository, used only by handledTask and handledTaskCount, which both filter
	 * it on the AUDITOR_ column.
	 */
	@Resource
    private BpmApproveRepository bpmApproveRepository;

    /**
     * Task repository behind every pending list and count; its setBuildInternal, buildInternal and
     * removeBuildInternal calls are used together to enrich task lists before they are paged.
     */
    @Resource
    private BpmTaskRepository bpmTaskRepository;

    /**
     * Process-instance repository for the handled, completed and revocable queries, and for
     * looking up each task's instance in pendingMatters.
     */
    @Resource
    private BpmInstRepository bpmInstRepository;

    @Resource
    private BpmTaskService bpmTaskService;

    /**
     * Source of the current user's party entities (org, role, position and so on), which become
     * the group map that decides which group-assigned tasks the user sees.
     */
    @Autowired
    private IPartyEntityService partyEntityService;

    /**
     * Batch-translates user ids to display data; pendingMatters reads the "name" and "photo"
     * entries it returns per id.
     */
    @Autowired
    private IPartyEmployeeService partyEmployeeService;

    /**
     * Counts the current user's pending tasks, both those assigned directly and those reachable
     * through party groups, by passing the user id and group map to queryByUserCount. It resolves
     * groups the same way pendingInternal does, so the count agrees with the pending list for the
     * same request.
     */
    @Override
    @ApiOperation(value = "我的待办列表统计", notes = "我的待办列表统计")
    public APIResult<Integer> pendingCount(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        APIResult<Integer> result = new APIResult<>();
        try {
            QueryFilter queryFilter = getQueryFilter(request);
            String userId = ContextUtil.getCurrentUserId();

            List<PartyEntity> pes = new ArrayList<PartyEntity>();
            // Relations listed here are left out of the party lookup, so entities reached only
            // through an "under" relation do not add groups to the query.
            String[] except = {"under"};
            APIResult<List<PartyEntityPo>> entitysResult = partyEntityService.findByUserIdExceptRelation(new ExceptRelationVo(userId, except));
            // A failed lookup is rethrown, so the catch below reports an error instead of counting
            // tasks against an incomplete group set.
            if (!entitysResult.isSuccess()) {
                throw new BaseException(entitysResult.getCause());
            }
            // A null or empty entity list leaves pes empty; the conversion below then runs on the
            // user id alone.
            if (BeanUtils.isNotEmpty(entitysResult.getData())) {
                pes.addAll(entitysResult.getData());
            }
            Map<String, String> groups = PartyUtil.convertGroupList(pes, userId);

            // The optional taskType request parameter narrows the count; a blank or missing value
            // adds no task-type filter at all.
            String taskType = RequestUtil.getString(request, "taskType");
            if (StringUtil.isNotEmpty(taskType)) {
                queryFilter.addParamsFilter("taskType", taskType);
            }

            Integer count = bpmTaskRepository.queryByUserCount(userId, groups, queryFilter);
            result.setData(count);
        } catch (Exception e) {
            // Every failure, including the rethrown service cause, ends here: the result gets the
            // ERROR_BPMN code and text plus the exception, and its data stays unset.
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }

        return result;
    }

    /**
     * Returns a page of pending tasks from pendingInternal. Unless the request contains the key
     * "skipBuildInternal" (only its presence is checked, never its value), each task is enriched
     * by buildInternal before getAPIPageList wraps the list with its paging data.
     */
    @ApiOperation(value = "我的待办列表", notes = "我的待办列表")
    public APIResult<APIPageList<BpmTaskPo>> pending(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        APIResult<APIPageList<BpmTaskPo>> result = new APIResult<>();
        try {
            List<BpmTaskPo> list = pendingInternal(request);

            // 对每一个任务进行组装
            if (!request.containParameterKey("skipBuildInternal")) {
                // setBuildInternal must come before buildInternal and removeBuildInternal after
                // it; these three calls are kept together in this order wherever tasks are built.
                bpmTaskRepository.setBuildInternal();
                bpmTaskRepository.buildInternal(list);
                bpmTaskRepository.removeBuildInternal();
            }

            APIPageList<BpmTaskPo> apiPageList = getAPIPageList(list);
            result.setData(apiPageList);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }

        return result;
    }

    /**
     * Returns the same pending tasks as BpmTaskVo objects that carry the creator id, name and
     * photo of each task's process instance. It skips buildInternal and page wrapping and returns
     * a plain list.
     */
    @ApiOperation(value = "我的待办列表-栏目", notes = "我的待办列表")
    public APIResult<List<BpmTaskVo>> pendingMatters(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        APIResult<List<BpmTaskVo>> result = new APIResult<>();
        try {
            List<BpmTaskPo> list = pendingInternal(request);

            List<BpmTaskVo> taskVoList = new ArrayList<BpmTaskVo>();
            List<String> uidList = new ArrayList<String>();
            // Each task is copied into a fresh BpmTaskVo by Spring's copyProperties, which copies
            // the bean properties the two types share, so the vo's procInstId holds the task's
            // value.
            for (Object task : list) {
                BpmTaskVo vo = new BpmTaskVo();
                org.springframework.beans.BeanUtils.copyProperties(task, vo);

                // One instance lookup per task; if any task's instance is missing, the
                // BaseException below aborts the whole call and the caller gets an error result
                // with no list.
                BpmInstPo inst = bpmInstRepository.get(vo.getProcInstId());
                if (BeanUtils.isNotEmpty(inst)) {
                    // Removing before adding keeps each creator id in uidList only once, with
                    // later ids moved to the end; for creators A, B, A in task order the list ends
                    // as [B, A].
                    uidList.remove(inst.getCreateBy());
                    uidList.add(inst.getCreateBy());
                    vo.setInstCreateBy(inst.getCreateBy());
                } else {
                    throw new BaseException("Inst is null, instId is " + vo.getProcInstId() + ".");
                }

                taskVoList.add(vo);
            }

            // All distinct creator ids are translated in one transfer call rather than one call
            // per task.
            IdKeyVo idKeyVo = new IdKeyVo(uidList);
            APIResult<Map<String, Map<String, String>>> transferResult = partyEmployeeService.transfer(idKeyVo);
            Map<String, Map<String, String>> transferMap = null;
            // A failed transfer is rethrown so the catch turns it into an error result; on success
            // the map is keyed by user id.
            if (transferResult.isFailed()) {
                throw new BaseException(transferResult.getCause());
            }
            transferMap = transferResult.getData();

            // The second pass fills name and photo from the creator's map entry; a creator with no
            // entry, or an empty one, leaves both fields unset while the creator id stays filled.
            for (BpmTaskVo vo : taskVoList) {
                String mapKey = vo.getInstCreateBy();
                Map<String, String> map = transferMap.get(mapKey);
                if (BeanUtils.isNotEmpty(map)) {
                    vo.setInstCreator(map.get("name"));
                    vo.setInstCreatorPhoto(map.get("photo"));
                }
            }
            result.setData(taskVoList);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }

        return result;
    }

    /**
     * Parameterless variant asking pendingMatters for page 1 of size 20. Unlike the other
     * 2-suffixed methods it returns the delegate's result unchanged, so an error result reaches
     * the caller as is.
     */
    @ApiOperation(value = "我的待办列表-栏目", notes = "我的待办列表")
    public APIResult<List<BpmTaskVo>> pendingMatters2() {

        return this.pendingMatters(new APIRequest(1, 20));
    }

    /**
     * Shared by pending and pendingMatters: resolves the user's party groups, applies the optional
     * taskType, and returns the rows from queryByUser for the user id and group map. It throws
     * BaseException with the party service's cause when the lookup fails; both callers catch it
     * and report an error.
     */
    private List<BpmTaskPo> pendingInternal(APIRequest request) {
        QueryFilter queryFilter = getQueryFilter(request);
        String userId = ContextUtil.getCurrentUserId();
        List<PartyEntity> pes = new ArrayList<PartyEntity>();
        String[] except = {"under"};
        APIResult<List<PartyEntityPo>> entitysResult = partyEntityService.findByUserIdExceptRelation(new ExceptRelationVo(userId, except));
        if (entitysResult.isSuccess()) {
            if (BeanUtils.isNotEmpty(entitysResult.getData())) {
                pes.addAll(entitysResult.getData());
            }
            Map<String, String> groups = PartyUtil.convertGroupList(pes, userId);

            String taskType = RequestUtil.getString(request, "taskType");
            if (StringUtil.isNotEmpty(taskType)) {
                queryFilter.addParamsFilter("taskType", taskType);
            }

            return bpmTaskRepository.queryByUser(userId, groups, queryFilter);

        }
        // Reached only when the party lookup did not succeed.
        throw new BaseException(entitysResult.getCause());

    }

    /**
     * Counts process instances the current user has handled. The "end" request flag picks the
     * query: when true, queryEndHandledCount takes the user id as an argument; otherwise the user
     * id goes into the filter's parameters and queryAllHandledCount reads it from there.
     */
    @Override
    @ApiOperation(value = "已办事宜统计", notes = "已办事宜统计")
    public APIResult<Integer> handledCount(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        APIResult<Integer> result = new APIResult<>();
        try {
            QueryFilter queryFilter = getQueryFilter(request);
            String userId = ContextUtil.getCurrentUserId();
            // The flag is read as a Boolean and unboxed by the if below.
            Boolean isEnd = RequestUtil.getBoolean(request, "end");
            int count = 0;
            if (isEnd) {
                count = bpmInstRepository.queryEndHandledCount(userId, queryFilter);
            } else {
                // In this branch the user is given only through this "userId" parameter, so the
                // queryAllHandledCount call sees it only through the filter.
                queryFilter.addParamsFilter("userId", userId);
                count = bpmInstRepository.queryAllHandledCount(queryFilter);
            }

            result.setData(count);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }

        return result;
    }

    /**
     * Lists the process instances the current user has handled, as a page. It branches on the
     * "end" flag the same way handledCount does, so the count and the list agree for the same
     * request.
     */
    @ApiOperation(value = "已办事宜", notes = "已办事宜")
    public APIResult<APIPageList<BpmInstPo>> handled(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        APIResult<APIPageList<BpmInstPo>> result = new APIResult<>();
        try {
            QueryFilter queryFilter = getQueryFilter(request);
            String userId = ContextUtil.getCurrentUserId();
            // This starting PageList is replaced in both branches below; it only gives the
            // variable a typed initial value.
            List<BpmInstPo> list = new PageList<BpmInstPo>();
            Boolean isEnd = RequestUtil.getBoolean(request, "end");
            if (isEnd) {
                list = bpmInstRepository.queryEndHandled(userId, queryFilter);
            } else {
                // Besides the user id, this branch puts "getAllHandledCount" into the filter as
                // the countSqlKey parameter for queryAllHandled; handledCount's matching branch
                // does not add it.
                queryFilter.addParamsFilter("userId", userId);
                queryFilter.addParamsFilter("countSqlKey", "getAllHandledCount");
                list = bpmInstRepository.queryAllHandled(queryFilter);
            }

            // BpmInstBuilder.build enriches each instance in the list unless the request contains
            // the "skipBuildInternal" key.
            if (!request.containParameterKey("skipBuildInternal")) {
                // 对每一个流程实例进行组装
                BpmInstBuilder.build(list);
            }

            APIPageList<BpmInstPo> apiPageList = getAPIPageList(list);
            result.setData(apiPageList);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }

        return result;
    }

    /**
     * Parameterless variant asking handled for page 1 of size 20 with end set to "true", so the
     * queryEndHandled branch runs. A failed or empty page yields an empty list in a result that
     * carries no error details.
     */
    @ApiOperation(value = "已办事宜", notes = "已办事宜")
    public APIResult<List<BpmInstPo>> handled2() {
        APIResult<List<BpmInstPo>> result = new APIResult<>();

        APIRequest request = new APIRequest(1, 20);
        request.addParameters("end", "true");
        APIResult<APIPageList<BpmInstPo>> page = handled(request);
        if (page.isSuccess() && BeanUtils.isNotEmpty(page.getData())) {
            result.setData(page.getData().getDataResult());
        } else {
            result.setData(new ArrayList<BpmInstPo>());
        }

        return result;
    }

    /**
     * Lists, as a page, the instances that queryHandled returns for the current user; there is no
     * end-flag branch here, and instances are built with BpmInstBuilder unless "skipBuildInternal"
     * is present.
     */
    @ApiOperation(value = "我的已办事宜", notes = "我的已办事宜")
    public APIResult<APIPageList<BpmInstPo>> myHandled(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        APIResult<APIPageList<BpmInstPo>> result = new APIResult<>();
        try {
            QueryFilter queryFilter = getQueryFilter(request);
            String userId = ContextUtil.getCurrentUserId();
            List<BpmInstPo> list = bpmInstRepository.queryHandled(userId, queryFilter);

            if (!request.containParameterKey("skipBuildInternal")) {
                // 对每一个流程实例进行组装
                BpmInstBuilder.build(list);
            }

            APIPageList<BpmInstPo> apiPageList = getAPIPageList(list);
            result.setData(apiPageList);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }

        return result;
    }

    /**
     * Counts the current user's completed instances with queryCompletedCount, using the same user
     * id and filter that completed passes to queryCompleted.
     */
    @Override
    @ApiOperation(value = "我的办结列表统计", notes = "我的办结列表统计")
    public APIResult<Integer> completedCount(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        APIResult<Integer> result = new APIResult<>();
        try {
            QueryFilter queryFilter = getQueryFilter(request);
            String userId = ContextUtil.getCurrentUserId();
            int count = bpmInstRepository.queryCompletedCount(userId, queryFilter);
            result.setData(count);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }

        return result;
    }

    /**
     * Pages the current user's completed instances; unlike handled and myHandled, this list is
     * never passed through BpmInstBuilder, and the skipBuildInternal key has no effect.
     */
    @ApiOperation(value = "我的办结列表", notes = "我的办结列表")
    public APIResult<APIPageList<BpmInstPo>> completed(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        APIResult<APIPageList<BpmInstPo>> result = new APIResult<>();
        try {
            QueryFilter queryFilter = getQueryFilter(request);
            String userId = ContextUtil.getCurrentUserId();
            List<BpmInstPo> list = bpmInstRepository.queryCompleted(userId, queryFilter);

            APIPageList<BpmInstPo> apiPageList = getAPIPageList(list);
            result.setData(apiPageList);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }

        return result;
    }

    /**
     * Parameterless variant asking completed for page 1 of size 20; a failed or empty page becomes
     * an empty list, so the caller cannot tell a failure from no data.
     */
    @ApiOperation(value = "我的办结列表", notes = "我的办结列表")
    public APIResult<List<BpmInstPo>> completed2() {
        APIResult<List<BpmInstPo>> result = new APIResult<>();

        APIResult<APIPageList<BpmInstPo>> page = completed(new APIRequest(1, 20));
        if (page.isSuccess() && BeanUtils.isNotEmpty(page.getData())) {
            result.setData(page.getData().getDataResult());
        } else {
            result.setData(new ArrayList<BpmInstPo>());
        }

        return result;
    }

    /**
     * Pages the instances queryRevoke returns for the current user, with no enrichment step; there
     * is no matching count method in this class.
     */
    @ApiOperation(value = "我的可撤销列表", notes = "我的可撤销列表")
    public APIResult<APIPageList<BpmInstPo>> handledRevokable(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        APIResult<APIPageList<BpmInstPo>> result = new APIResult<>();
        try {
            QueryFilter queryFilter = getQueryFilter(request);
            String userId = ContextUtil.getCurrentUserId();
            List<BpmInstPo> list = bpmInstRepository.queryRevoke(userId, queryFilter);

            APIPageList<BpmInstPo> apiPageList = getAPIPageList(list);
            result.setData(apiPageList);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }

        return result;
    }

    /**
     * Counts the current user's approval records. The user id is added as an equality condition on
     * the AUDITOR_ column through addFilter, not as a named parameter as the instance queries do
     * it.
     */
    @Override
    @ApiOperation(value = "已办任务列表统计", notes = "已办任务列表统计")
    public APIResult<Integer> handledTaskCount(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        APIResult<Integer> result = new APIResult<>();
        try {
            QueryFilter queryFilter = getQueryFilter(request);
            String userId = ContextUtil.getCurrentUserId();

            // Without this condition the count would not be limited to records the current user
            // audited.
            queryFilter.addFilter("AUDITOR_", userId, QueryOP.EQUAL);
            int count = bpmApproveRepository.queryHandledCount(queryFilter);
            result.setData(count);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }

        return result;
    }

    /**
     * Pages the current user's approval records using the same AUDITOR_ equality filter as
     * handledTaskCount, so the count matches this list.
     */
    @ApiOperation(value = "已办任务列表", notes = "已办任务列表")
    public APIResult<APIPageList<BpmApprovePo>> handledTask(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        APIResult<APIPageList<BpmApprovePo>> result = new APIResult<>();
        try {
            QueryFilter queryFilter = getQueryFilter(request);
            String userId = ContextUtil.getCurrentUserId();

            queryFilter.addFilter("AUDITOR_", userId, QueryOP.EQUAL);
            List<BpmApprovePo> list = bpmApproveRepository.queryHandled(queryFilter);

            APIPageList<BpmApprovePo> apiPageList = getAPIPageList(list);
            result.setData(apiPageList);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }

        return result;
    }

    /**
     * Parameterless variant asking handledTask for page 1 of size 20; a failure or empty page
     * gives an empty list.
     */
    @ApiOperation(value = "已办任务列表", notes = "已办任务列表")
    public APIResult<List<BpmApprovePo>> handledTask2() {
        APIResult<List<BpmApprovePo>> result = new APIResult<>();

        APIResult<APIPageList<BpmApprovePo>> page = handledTask(new APIRequest(1, 20));
        if (page.isSuccess() && BeanUtils.isNotEmpty(page.getData())) {
            result.setData(page.getData().getDataResult());
        } else {
            result.setData(new ArrayList<BpmApprovePo>());
        }
        return result;
    }

    /**
     * Builds the filter for one kind of group-assigned task: it resolves the user's party groups,
     * keeps only the entry for partyType, and adds typeUser, groupMap and assignee parameters. For
     * example, if the groups hold "org" and "role" entries and partyType is "role", groupMap
     * contains only the "role" entry; if the user has no "role" entry, groupMap is an empty map.
     * It throws BaseException with the party service's cause when the lookup fails.
     */
    private QueryFilter buildGroupData(APIRequest request, String partyType) {
        QueryFilter queryFilter = getQueryFilter(request);
        String userId = ContextUtil.getCurrentUserId();
        List<PartyEntity> pes = new ArrayList<PartyEntity>();
        String[] except = {"under"};
        APIResult<List<PartyEntityPo>> entitysResult = partyEntityService.findByUserIdExceptRelation(new ExceptRelationVo(userId, except));
        if (entitysResult.isSuccess()) {
            if (BeanUtils.isNotEmpty(entitysResult.getData())) {
                pes.addAll(entitysResult.getData());
            }
            Map<String, String> groups = PartyUtil.convertGroupList(pes, userId);
            Map<String, String> partyTypeGroups = new HashMap<String, String>();
            // The isNotEmpty check means a present but empty value for this type is dropped as
            // well as a missing one.
            if (BeanUtils.isNotEmpty(groups.get(partyType))) {
                partyTypeGroups.put(partyType, groups.get(partyType));
            }
            // Replacing the full map ensures groups of other party types never reach queryByGroup
            // or queryByGroupCount.
            groups = partyTypeGroups;
            queryFilter.addParamsFilter("typeUser", partyType);
            queryFilter.addParamsFilter("groupMap", groups);
            queryFilter.addParamsFilter("assignee", userId);
        } else {
            throw new BaseException(entitysResult.getCause());
        }

        return queryFilter;
    }

    /**
     * Pages tasks assigned to the current user as an employee: assignee and typeUser "employee" go
     * into the filter and the single-argument queryByUser runs without a group map. Timing phases
     * are the query, the optional build step and the page wrapping.
     */
    @ApiOperation(value = "个人中心-待办事务-用户类型", notes = "个人中心-待办事务-用户类型")
    public APIResult<APIPageList<BpmTaskPo>> pending4User(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        APIResult<APIPageList<BpmTaskPo>> result = new APIResult<>();

        // A fresh unique id keys this call's stopwatch, keeping its timings apart from any other
        // call's, and the step text labels the printed output.
        String localId = UniqueIdUtil.getId();
        String step = "stop watch pending4User";
        try {
            // Timing is recorded at DEBUG level, and the first phase is named after the repository
            // query it measures.
            StopWatchUtil.initAndStartLocal(localId, org.slf4j.event.Level.DEBUG, step, "queryByUser");

            QueryFilter queryFilter = getQueryFilter(request);
            String userId = ContextUtil.getCurrentUserId();
            queryFilter.addParamsFilter("assignee", userId);
            queryFilter.addParamsFilter("typeUser", "employee");

            List<BpmTaskPo> list = bpmTaskRepository.queryByUser(queryFilter);

            if (!request.containParameterKey("skipBuildInternal")) {
                // Each stopAndStartNewLocal ends the running phase and starts the named next one;
                // the build phase is timed only when building is not skipped.
                StopWatchUtil.stopAndStartNewLocal(localId, step, "pending build list");
                bpmTaskRepository.setBuildInternal();
                bpmTaskRepository.buildInternal(list);
                bpmTaskRepository.removeBuildInternal();
            }

            StopWatchUtil.stopAndStartNewLocal(localId, step, "pending build page list");
            APIPageList<BpmTaskPo> apiPageList = getAPIPageList(list);
            result.setData(apiPageList);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        } finally {
            // The stopwatch is stopped and printed in finally, so timings are reported even when
            // the query or build fails.
            StopWatchUtil.stopAndPrintLocal(localId, step);
        }
        return result;
    }

    /**
     * Parameterless variant asking pending4User for page 1 of size 20; a failure or empty page
     * gives an empty list.
     */
    @ApiOperation(value = "个人中心-待办事务-用户类型", notes = "个人中心-待办事务-用户类型")
    public APIResult<List<BpmTaskPo>> pending4User2() {
        APIResult<List<BpmTaskPo>> result = new APIResult<>();

        APIResult<APIPageList<BpmTaskPo>> page = pending4User(new APIRequest(1, 20));
        if (page.isSuccess() && BeanUtils.isNotEmpty(page.getData())) {
            result.setData(page.getData().getDataResult());
        } else {
            result.setData(new ArrayList<BpmTaskPo>());
        }

        return result;
    }

    /**
     * Pages tasks assigned to the current user's org groups: buildGroupData limits the group map
     * to "org" and queryByGroup runs with it, followed by the usual optional build step and
     * timing.
     */
    @ApiOperation(value = "个人中心-待办事务-组织类型", notes = "个人中心-待办事务-组织类型")
    public APIResult<APIPageList<BpmTaskPo>> pending4Org(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        APIResult<APIPageList<BpmTaskPo>> result = new APIResult<>();

        String localId = UniqueIdUtil.getId();
        String step = "stop watch pending4Org";
        try {
            StopWatchUtil.initAndStartLocal(localId, org.slf4j.event.Level.DEBUG, step, "queryByGroup");
            // The filter is built inside the try, so a failed party lookup is reported as an error
            // result and its time is still printed by the finally block.
            QueryFilter queryFilter = buildGroupData(request, "org");

            List<BpmTaskPo> list = bpmTaskRepository.queryByGroup(queryFilter);

            if (!request.containParameterKey("skipBuildInternal")) {
                StopWatchUtil.stopAndStartNewLocal(localId, step, "pending build list");
                bpmTaskRepository.setBuildInternal();
                bpmTaskRepository.buildInternal(list);
                bpmTaskRepository.removeBuildInternal();
            }

            StopWatchUtil.stopAndStartNewLocal(localId, step, "pending build page list");
            APIPageList<BpmTaskPo> apiPageList = getAPIPageList(list);
            result.setData(apiPageList);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        } finally {
            StopWatchUtil.stopAndPrintLocal(localId, step);
        }

        return result;
    }

    /**
     * Parameterless variant asking pending4Org for page 1 of size 20; a failure or empty page
     * gives an empty list.
     */
    @ApiOperation(value = "个人中心-待办事务-组织类型", notes = "个人中心-待办事务-组织类型")
    public APIResult<List<BpmTaskPo>> pending4Org2() {
        APIResult<List<BpmTaskPo>> result = new APIResult<>();

        APIResult<APIPageList<BpmTaskPo>> page = pending4Org(new APIRequest(1, 20));
        if (page.isSuccess() && BeanUtils.isNotEmpty(page.getData())) {
            result.setData(page.getData().getDataResult());
        } else {
            result.setData(new ArrayList<BpmTaskPo>());
        }
        return result;
    }

    /**
     * Same flow as pending4Org, but buildGroupData keeps only the "orgManager" groups, so the
     * tasks come from the orgs the user manages as those groups define them.
     */
    @ApiOperation(value = "个人中心-待办事务-组织负责人类型", notes = "个人中心-待办事务-组织负责人类型")
    public APIResult<APIPageList<BpmTaskPo>> pending4OrgManager(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        APIResult<APIPageList<BpmTaskPo>> result = new APIResult<>();

        String localId = UniqueIdUtil.getId();
        String step = "stop watch pending4OrgManager";
        try {
            StopWatchUtil.initAndStartLocal(localId, org.slf4j.event.Level.DEBUG, step, "queryByGroup");
            QueryFilter queryFilter = buildGroupData(request, "orgManager");

            List<BpmTaskPo> list = bpmTaskRepository.queryByGroup(queryFilter);

            if (!request.containParameterKey("skipBuildInternal")) {
                StopWatchUtil.stopAndStartNewLocal(localId, step, "pending build list");
                bpmTaskRepository.setBuildInternal();
                bpmTaskRepository.buildInternal(list);
                bpmTaskRepository.removeBuildInternal();
            }

            StopWatchUtil.stopAndStartNewLocal(localId, step, "pending build page list");
            APIPageList<BpmTaskPo> apiPageList = getAPIPageList(list);
            result.setData(apiPageList);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        } finally {
            StopWatchUtil.stopAndPrintLocal(localId, step);
        }

        return result;

    }

    /**
     * Parameterless variant asking pending4OrgManager for page 1 of size 20; a failure or empty
     * page gives an empty list.
     */
    @ApiOperation(value = "个人中心-待办事务-组织负责人类型", notes = "个人中心-待办事务-组织负责人类型")
    public APIResult<List<BpmTaskPo>> pending4OrgManager2() {
        APIResult<List<BpmTaskPo>> result = new APIResult<>();

        APIResult<APIPageList<BpmTaskPo>> page = pending4OrgManager(new APIRequest(1, 20));
        if (page.isSuccess() && BeanUtils.isNotEmpty(page.getData())) {
            result.setData(page.getData().getDataResult());
        } else {
            result.setData(new ArrayList<BpmTaskPo>());
        }
        return result;
    }

    /**
     * Same flow as pending4Org with the group map limited to the user's "role" entry.
     */
    @ApiOperation(value = "个人中心-待办事务-角色类型", notes = "个人中心-待办事务-角色类型")
    public APIResult<APIPageList<BpmTaskPo>> pending4Role(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        APIResult<APIPageList<BpmTaskPo>> result = new APIResult<>();

        String localId = UniqueIdUtil.getId();
        String step = "stop watch pending4Role";
        try {
            StopWatchUtil.initAndStartLocal(localId, org.slf4j.event.Level.DEBUG, step, "queryByGroup");
            QueryFilter queryFilter = buildGroupData(request, "role");

            List<BpmTaskPo> list = bpmTaskRepository.queryByGroup(queryFilter);

            if (!request.containParameterKey("skipBuildInternal")) {
                StopWatchUtil.stopAndStartNewLocal(localId, step, "pending build list");
                bpmTaskRepository.setBuildInternal();
                bpmTaskRepository.buildInternal(list);
                bpmTaskRepository.removeBuildInternal();
            }
            StopWatchUtil.stopAndStartNewLocal(localId, step, "pending build page list");
            APIPageList<BpmTaskPo> apiPageList = getAPIPageList(list);
            result.setData(apiPageList);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        } finally {
            StopWatchUtil.stopAndPrintLocal(localId, step);
        }

        return result;
    }

    /**
     * Parameterless variant asking pending4Role for page 1 of size 20; a failure or empty page
     * gives an empty list.
     */
    @ApiOperation(value = "个人中心-待办事务-角色类型", notes = "个人中心-待办事务-角色类型")
    public APIResult<List<BpmTaskPo>> pending4Role2() {
        APIResult<List<BpmTaskPo>> result = new APIResult<>();

        APIResult<APIPageList<BpmTaskPo>> page = pending4Role(new APIRequest(1, 20));
        if (page.isSuccess() && BeanUtils.isNotEmpty(page.getData())) {
            result.setData(page.getData().getDataResult());
        } else {
            result.setData(new ArrayList<BpmTaskPo>());
        }
        return result;
    }

    /**
     * Same flow as pending4Org with the group map limited to the user's "position" entry.
     */
    @ApiOperation(value = "个人中心-待办事务-岗位类型", notes = "个人中心-待办事务-岗位类型")
    public APIResult<APIPageList<BpmTaskPo>> pending4Position(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        APIResult<APIPageList<BpmTaskPo>> result = new APIResult<>();

        String localId = UniqueIdUtil.getId();
        String step = "stop watch pending4Position";
        try {
            StopWatchUtil.initAndStartLocal(localId, org.slf4j.event.Level.DEBUG, step, "queryByGroup");

            QueryFilter queryFilter = buildGroupData(request, "position");

            List<BpmTaskPo> list = bpmTaskRepository.queryByGroup(queryFilter);
            if (!request.containParameterKey("skipBuildInternal")) {
                StopWatchUtil.stopAndStartNewLocal(localId, step, "pending build list");
                bpmTaskRepository.setBuildInternal();
                bpmTaskRepository.buildInternal(list);
                bpmTaskRepository.removeBuildInternal();
            }
            StopWatchUtil.stopAndStartNewLocal(localId, step, "pending build page list");
            APIPageList<BpmTaskPo> apiPageList = getAPIPageList(list);
            result.setData(apiPageList);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        } finally {
            StopWatchUtil.stopAndPrintLocal(localId, step);
        }

        return result;
    }

    /**
     * Parameterless variant asking pending4Position for page 1 of size 20; a failure or empty page
     * gives an empty list.
     */
    @ApiOperation(value = "个人中心-待办事务-岗位类型", notes = "个人中心-待办事务-岗位类型")
    public APIResult<List<BpmTaskPo>> pending4Position2() {
        APIResult<List<BpmTaskPo>> result = new APIResult<>();

        APIResult<APIPageList<BpmTaskPo>> page = pending4Position(new APIRequest(1, 20));
        if (page.isSuccess() && BeanUtils.isNotEmpty(page.getData())) {
            result.setData(page.getData().getDataResult());
        } else {
            result.setData(new ArrayList<BpmTaskPo>());
        }
        return result;
    }

    /**
     * Same flow as pending4Org with the group map limited to the user's "group" entry.
     */
    @ApiOperation(value = "个人中心-待办事务-用户组类型", notes = "个人中心-待办事务-用户组类型")
    public APIResult<APIPageList<BpmTaskPo>> pending4Group(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        APIResult<APIPageList<BpmTaskPo>> result = new APIResult<>();

        String localId = UniqueIdUtil.getId();
        String step = "stop watch pending4Group";
        try {
            StopWatchUtil.initAndStartLocal(localId, org.slf4j.event.Level.DEBUG, step, "queryByGroup");
            QueryFilter queryFilter = buildGroupData(request, "group");

            List<BpmTaskPo> list = bpmTaskRepository.queryByGroup(queryFilter);
            if (!request.containParameterKey("skipBuildInternal")) {
                StopWatchUtil.stopAndStartNewLocal(localId, step, "pending build list");
                bpmTaskRepository.setBuildInternal();
                bpmTaskRepository.buildInternal(list);
                bpmTaskRepository.removeBuildInternal();
            }
            StopWatchUtil.stopAndStartNewLocal(localId, step, "pending build page list");
            APIPageList<BpmTaskPo> apiPageList = getAPIPageList(list);
            result.setData(apiPageList);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        } finally {
            StopWatchUtil.stopAndPrintLocal(localId, step);
        }

        return result;
    }

    /**
     * Parameterless variant asking pending4Group for page 1 of size 20; a failure or empty page
     * gives an empty list.
     */
    @ApiOperation(value = "个人中心-待办事务-用户组类型", notes = "个人中心-待办事务-用户组类型")
    public APIResult<List<BpmTaskPo>> pending4Group2() {
        APIResult<List<BpmTaskPo>> result = new APIResult<>();

        APIResult<APIPageList<BpmTaskPo>> page = pending4Group(new APIRequest(1, 20));
        if (page.isSuccess() && BeanUtils.isNotEmpty(page.getData())) {
            result.setData(page.getData().getDataResult());
        } else {
            result.setData(new ArrayList<BpmTaskPo>());
        }

        return result;
    }

    /**
     * Pages tasks shifted to the current user: queryByShift runs with changeType "shift" and the
     * DELIVERTO task-type key, plus assignee and typeUser "employee". pending4Assignee uses the
     * same query and differs only in these two values.
     */
    @ApiOperation(value = "个人中心-转办事务", notes = "个人中心-转办事务")
    public APIResult<APIPageList<BpmTaskPo>> pending4Shift(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        APIResult<APIPageList<BpmTaskPo>> result = new APIResult<>();

        String localId = UniqueIdUtil.getId();
        String step = "stop watch pending4Shift";
        try {
            StopWatchUtil.initAndStartLocal(localId, org.slf4j.event.Level.DEBUG, step, "queryByShift");
            QueryFilter queryFilter = getQueryFilter(request);
            String userId = ContextUtil.getCurrentUserId();

            // These four parameters must match those in pending4ShiftCount so the count equals the
            // size of this list for the same request filters.
            queryFilter.addParamsFilter("typeUser", "employee");
            queryFilter.addParamsFilter("assignee", userId);
            queryFilter.addParamsFilter("changeType", "shift");
            queryFilter.addParamsFilter("taskType", TaskType.DELIVERTO.getKey());

            List<BpmTaskPo> list = bpmTaskRepository.queryByShift(queryFilter);

            if (!request.containParameterKey("skipBuildInternal")) {
                StopWatchUtil.stopAndStartNewLocal(localId, step, "pending build list");
                bpmTaskRepository.setBuildInternal();
                bpmTaskRepository.buildInternal(list);
                bpmTaskRepository.removeBuildInternal();
            }
            StopWatchUtil.stopAndStartNewLocal(localId, step, "pending build page list");
            APIPageList<BpmTaskPo> apiPageList = getAPIPageList(list);
            result.setData(apiPageList);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        } finally {
            StopWatchUtil.stopAndPrintLocal(localId, step);
        }

        return result;
    }

    /**
     * Parameterless variant asking pending4Shift for page 1 of size 20; a failure or empty page
     * gives an empty list.
     */
    @ApiOperation(value = "个人中心-转办事务", notes = "个人中心-转办事务")
    public APIResult<List<BpmTaskPo>> pending4Shift2() {
        APIResult<List<BpmTaskPo>> result = new APIResult<>();

        APIResult<APIPageList<BpmTaskPo>> page = pending4Shift(new APIRequest(1, 20));
        if (page.isSuccess() && BeanUtils.isNotEmpty(page.getData())) {
            result.setData(page.getData().getDataResult());
        } else {
            result.setData(new ArrayList<BpmTaskPo>());
        }

        return result;

    }

    /**
     * Pages tasks the current user holds as an agent: the same queryByShift as pending4Shift, but
     * with changeType "assignee" and the AGENT task-type key.
     */
    @ApiOperation(value = "个人中心-代理事务", notes = "个人中心-代理事务")
    public APIResult<APIPageList<BpmTaskPo>> pending4Assignee(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        APIResult<APIPageList<BpmTaskPo>> result = new APIResult<>();

        String localId = UniqueIdUtil.getId();
        String step = "stop watch pending4Assignee";
        try {
            // The first phase is labelled "queryByShift" because this method runs the same
            // repository query as pending4Shift.
            StopWatchUtil.initAndStartLocal(localId, org.slf4j.event.Level.DEBUG, step, "queryByShift");
            QueryFilter queryFilter = getQueryFilter(request);
            String userId = ContextUtil.getCurrentUserId();

            // These parameters must stay in step with pending4AssigneeCount so the list and its
            // count select the same tasks.
            queryFilter.addParamsFilter("typeUser", "employee");
            queryFilter.addParamsFilter("assignee", userId);
            queryFilter.addParamsFilter("changeType", "assignee");
            queryFilter.addParamsFilter("taskType", TaskType.AGENT.getKey());

            List<BpmTaskPo> list = bpmTaskRepository.queryByShift(queryFilter);

            if (!request.containParameterKey("skipBuildInternal")) {
                StopWatchUtil.stopAndStartNewLocal(localId, step, "pending build list");
                bpmTaskRepository.setBuildInternal();
                bpmTaskRepository.buildInternal(list);
                bpmTaskRepository.removeBuildInternal();
            }
            StopWatchUtil.stopAndStartNewLocal(localId, step, "pending build page list");
            APIPageList<BpmTaskPo> apiPageList = getAPIPageList(list);
            result.setData(apiPageList);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        } finally {
            StopWatchUtil.stopAndPrintLocal(localId, step);
        }

        return result;
    }

    /**
     * Parameterless variant asking pending4Assignee for page 1 of size 20; a failure or empty page
     * gives an empty list.
     */
    @ApiOperation(value = "个人中心-代理事务", notes = "个人中心-代理事务")
    public APIResult<List<BpmTaskPo>> pending4Assignee2() {
        APIResult<List<BpmTaskPo>> result = new APIResult<>();

        APIResult<APIPageList<BpmTaskPo>> page = pending4Assignee(new APIRequest(1, 20));
        if (page.isSuccess() && BeanUtils.isNotEmpty(page.getData())) {
            result.setData(page.getData().getDataResult());
        } else {
            result.setData(new ArrayList<BpmTaskPo>());
        }

        return result;
    }

    /**
     * Counts tasks assigned directly to the current user as an employee, with the same assignee
     * and typeUser parameters as pending4User, through the single-argument queryByUserCount.
     */
    @Override
    @ApiOperation(value = "个人中心-待办事务数量统计-用户类型", notes = "个人中心-待办事务数量统计-用户类型")
    public APIResult<Integer> pending4UserCount(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        APIResult<Integer> result = new APIResult<>();
        try {
            QueryFilter queryFilter = getQueryFilter(request);
            String userId = ContextUtil.getCurrentUserId();
            queryFilter.addParamsFilter("assignee", userId);
            queryFilter.addParamsFilter("typeUser", "employee");

            Integer data = bpmTaskRepository.queryByUserCount(queryFilter);
            result.setData(data);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    /**
     * Counts the current user's org-group tasks; it uses the same buildGroupData filter as
     * pending4Org, so the count matches that list, but it has no stopwatch.
     */
    @Override
    @ApiOperation(value = "个人中心-待办事务数量统计-组织类型", notes = "个人中心-待办事务数量统计-组织类型")
    public APIResult<Integer> pending4OrgCount(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        APIResult<Integer> result = new APIResult<>();
        try {
            QueryFilter queryFilter = buildGroupData(request, "org");
            Integer data = bpmTaskRepository.queryByGroupCount(queryFilter);
            result.setData(data);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    /**
     * Counts tasks for the user's "orgManager" groups with the same filter as pending4OrgManager.
     */
    @Override
    @ApiOperation(value = "个人中心-待办事务数量统计-组织负责人类型", notes = "个人中心-待办事务数量统计-组织负责人类型")
    public APIResult<Integer> pending4OrgManagerCount(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        APIResult<Integer> result = new APIResult<>();
        try {
            QueryFilter queryFilter = buildGroupData(request, "orgManager");
            Integer data = bpmTaskRepository.queryByGroupCount(queryFilter);
            result.setData(data);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    /**
     * Counts tasks for the user's "role" groups with the same filter as pending4Role.
     */
    @Override
    @ApiOperation(value = "个人中心-待办事务数量统计-角色类型", notes = "个人中心-待办事务数量统计-角色类型")
    public APIResult<Integer> pending4RoleCount(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        APIResult<Integer> result = new APIResult<>();
        try {
            QueryFilter queryFilter = buildGroupData(request, "role");
            Integer data = bpmTaskRepository.queryByGroupCount(queryFilter);
            result.setData(data);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    /**
     * Counts tasks for the user's "position" groups with the same filter as pending4Position.
     */
    @Override
    @ApiOperation(value = "个人中心-待办事务数量统计-岗位类型", notes = "个人中心-待办事务数量统计-岗位类型")
    public APIResult<Integer> pending4PositionCount(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        APIResult<Integer> result = new APIResult<>();
        try {
            QueryFilter queryFilter = buildGroupData(request, "position");
            Integer data = bpmTaskRepository.queryByGroupCount(queryFilter);
            result.setData(data);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    /**
     * Counts tasks for the user's "group" entries with the same filter as pending4Group.
     */
    @Override
    @ApiOperation(value = "个人中心-待办事务数量统计-用户组类型", notes = "个人中心-待办事务数量统计-用户组类型")
    public APIResult<Integer> pending4GroupCount(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        APIResult<Integer> result = new APIResult<>();
        try {
            QueryFilter queryFilter = buildGroupData(request, "group");
            Integer data = bpmTaskRepository.queryByGroupCount(queryFilter);
            result.setData(data);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        }
        return result;
    }

    /**
     * Counts shifted tasks for the current user with queryByShiftCount and the same four
     * parameters as pending4Shift. It times the count under its own stopwatch and prints it in
     * finally even when the count fails.
     */
    @Override
    @ApiOperation(value = "个人中心-转办事务数量统计", notes = "个人中心-转办事务数量统计")
    public APIResult<Integer> pending4ShiftCount(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        APIResult<Integer> result = new APIResult<>();
        String localId = UniqueIdUtil.getId();
        String step = "stop watch pending4ShiftCount";
        try {
            StopWatchUtil.initAndStartLocal(localId, org.slf4j.event.Level.DEBUG, step, "queryByShiftCount");
            QueryFilter queryFilter = getQueryFilter(request);
            String userId = ContextUtil.getCurrentUserId();

            queryFilter.addParamsFilter("typeUser", "employee");
            queryFilter.addParamsFilter("assignee", userId);
            queryFilter.addParamsFilter("changeType", "shift");
            queryFilter.addParamsFilter("taskType", TaskType.DELIVERTO.getKey());
            Integer data = bpmTaskRepository.queryByShiftCount(queryFilter);
            result.setData(data);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        } finally {
            StopWatchUtil.stopAndPrintLocal(localId, step);
        }

        return result;
    }

    /**
     * Counts agent tasks for the current user with queryByShiftCount and the same four parameters
     * as pending4Assignee, timed and printed like pending4ShiftCount.
     */
    @Override
    @ApiOperation(value = "个人中心-代理事务数量统计", notes = "个人中心-代理事务数量统计")
    public APIResult<Integer> pending4AssigneeCount(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
        APIResult<Integer> result = new APIResult<>();
        String localId = UniqueIdUtil.getId();
        String step = "stop watch pending4AssigneeCount";
        try {
            StopWatchUtil.initAndStartLocal(localId, org.slf4j.event.Level.DEBUG, step, "queryByShiftCount");
            QueryFilter queryFilter = getQueryFilter(request);
            String userId = ContextUtil.getCurrentUserId();

            queryFilter.addParamsFilter("typeUser", "employee");
            queryFilter.addParamsFilter("assignee", userId);
            queryFilter.addParamsFilter("changeType", "assignee");
            queryFilter.addParamsFilter("taskType", TaskType.AGENT.getKey());
            Integer data = bpmTaskRepository.queryByShiftCount(queryFilter);
            result.setData(data);
        } catch (Exception e) {
            setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
        } finally {
            StopWatchUtil.stopAndPrintLocal(localId, step);
        }

        return result;
    }
}
