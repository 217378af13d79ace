/*
 * Declares the REST contract under /office/received for work that reaches a user: pending tasks,
 * handled and completed instances, handled approval records, and pending tasks split by how they
 * were assigned. Paged methods take an APIRequest and return an APIPageList, and the Count methods
 * return an Integer. The variants ending in 2 take no arguments and return a plain list. Every
 * reply is an APIResult written straight to the response body.
 */
package com.lc.ibps.office.api;

import java.util.List;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmApprovePo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.persistence.entity.BpmTaskPo;
import com.lc.ibps.bpmn.persistence.model.BpmTaskVo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;

/**
 * 个人办公 待办与已办
 */
@RequestMapping("/office/received")
@ResponseBody
public interface IBpmReceivedService {

	@RequestMapping("/pendingCount")
	APIResult<Integer> pendingCount(APIRequest request);

	@RequestMapping("/pending")
	APIResult<APIPageList<BpmTaskPo>> pending(APIRequest request);

	/**
	 * Unlike pending, this returns BpmTaskVo items in a plain list even though it takes a request.
	 */
	@RequestMapping("/pendingMatters")
	APIResult<List<BpmTaskVo>> pendingMatters(APIRequest request);

	@RequestMapping("/pendingMatters2")
	APIResult<List<BpmTaskVo>> pendingMatters2();

	@RequestMapping("/handledCount")
	APIResult<Integer> handledCount(APIRequest request);

	/**
	 * Handled and completed lists return process instances (BpmInstPo) rather than tasks.
	 */
	@RequestMapping("/handled")
	APIResult<APIPageList<BpmInstPo>> handled(APIRequest request);

	@RequestMapping("/handled2")
	APIResult<List<BpmInstPo>> handled2();

	@RequestMapping("/myHandled")
	APIResult<APIPageList<BpmInstPo>> myHandled(APIRequest request);

	@RequestMapping("/completedCount")
	APIResult<Integer> completedCount(APIRequest request);

	@RequestMapping("/completed")
	APIResult<APIPageList<BpmInstPo>> completed(APIRequest request);

	@RequestMapping("/completed2")
	APIResult<List<BpmInstPo>> completed2();

	@RequestMapping("/handledRevokable")
	APIResult<APIPageList<BpmInstPo>> handledRevokable(APIRequest request);

	@RequestMapping("/handledTaskCount")
	APIResult<Integer> handledTaskCount(APIRequest request);

	/**
	 * Handled tasks come back as BpmApprovePo approval records, unlike the instance-based handled
	 * and completed lists.
	 */
	@RequestMapping("/handledTask")
	APIResult<APIPageList<BpmApprovePo>> handledTask(APIRequest request);

	@RequestMapping("/handledTask2")
	APIResult<List<BpmApprovePo>> handledTask2();

	/**
	 * The pending4 family repeats one pattern for each assignment kind: user, org, org manager,
	 * role, position, group, shift and assignee. Each kind has a paged form taking an APIRequest
	 * and a no-argument form ending in 2 that returns a plain list of BpmTaskPo.
	 */
	@RequestMapping("/pending4User")
	APIResult<APIPageList<BpmTaskPo>> pending4User(APIRequest request);

	@RequestMapping("/pending4User2")
	APIResult<List<BpmTaskPo>> pending4User2();

	@RequestMapping("/pending4Org")
	APIResult<APIPageList<BpmTaskPo>> pending4Org(APIRequest request);

	@RequestMapping("/pending4Org2")
	APIResult<List<BpmTaskPo>> pending4Org2();

	@RequestMapping("/pending4OrgManager")
	APIResult<APIPageList<BpmTaskPo>> pending4OrgManager(APIRequest request);

	@RequestMapping("/pending4OrgManager2")
	APIResult<List<BpmTaskPo>> pending4OrgManager2();

	@RequestMapping("/pending4Role")
	APIResult<APIPageList<BpmTaskPo>> pending4Role(APIRequest request);

	@RequestMapping("/pending4Role2")
	APIResult<List<BpmTaskPo>> pending4Role2();

	@RequestMapping("/pending4Position")
	APIResult<APIPageList<BpmTaskPo>> pending4Position(APIRequest request);

	@RequestMapping("/pending4Position2")
	APIResult<List<BpmTaskPo>> pending4Position2();

	@RequestMapping("/pending4Group")
	APIResult<APIPageList<BpmTaskPo>> pending4Group(APIRequest request);

	@RequestMapping("/pending4Group2")
	APIResult<List<BpmTaskPo>> pending4Group2();

	@RequestMapping("/pending4Shift")
	APIResult<APIPageList<BpmTaskPo>> pending4Shift(APIRequest request);

	@RequestMapping("/pending4Shift2")
	APIResult<List<BpmTaskPo>> pending4Shift2();

	@RequestMapping("/pending4Assignee")
	APIResult<APIPageList<BpmTaskPo>> pending4Assignee(APIRequest request);

	@RequestMapping("/pending4Assignee2")
	APIResult<List<BpmTaskPo>> pending4Assignee2();

	/**
	 * The counts for the pending4 family follow, one for each assignment kind. Each takes an
	 * APIRequest like its paged form.
	 */
	@RequestMapping("/pending4UserCount")
	APIResult<Integer> pending4UserCount(APIRequest request);

	@RequestMapping("/pending4OrgCount")
	APIResult<Integer> pending4OrgCount(APIRequest request);

	@RequestMapping("/pending4OrgManagerCount")
	APIResult<Integer> pending4OrgManagerCount(APIRequest request);

	@RequestMapping("/pending4RoleCount")
	APIResult<Integer> pending4RoleCount(APIRequest request);

	@RequestMapping("/pending4PositionCount")
	APIResult<Integer> pending4PositionCount(APIRequest request);

	@RequestMapping("/pending4GroupCount")
	APIResult<Integer> pending4GroupCount(APIRequest request);

	@RequestMapping("/pending4ShiftCount")
	APIResult<Integer> pending4ShiftCount(APIRequest request);

	@RequestMapping("/pending4AssigneeCount")
	APIResult<Integer> pending4AssigneeCount(APIRequest request);
}
