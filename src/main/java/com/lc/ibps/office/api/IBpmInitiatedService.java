/*
 * Declares the REST contract under /office/initiated for a user's own process work: dashboard
 * boxes, startable and favourite definitions, and the instances the user started, completed,
 * drafted or revoked. Each method's mapping is appended to the interface prefix. Each APIResult is
 * written straight to the response body. Methods that take an APIRequest accept filters and
 * paging. The variants ending in 2 take no arguments and return a plain list instead of an
 * APIPageList.
 */
package com.lc.ibps.office.api;

import java.util.List;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.common.desktop.entity.Favorites;
import com.lc.ibps.common.desktop.entity.Infobox;

/**
 * 个人办公 我发起的与仪表盘
 */
@RequestMapping("/office/initiated")
@ResponseBody
public interface IBpmInitiatedService {

	@RequestMapping("/findDashboard")
	APIResult<List<Infobox>> findDashboard();

	@RequestMapping("/findDashboardMobile")
	APIResult<List<Infobox>> findDashboardMobile();

	/**
	 * Count endpoints take the same request type as the matching list endpoint and return only an
	 * Integer.
	 */
	@RequestMapping("/processNewCount")
	APIResult<Integer> processNewCount(APIRequest request);

	@RequestMapping("/processNew")
	APIResult<APIPageList<BpmDefinePo>> processNew(APIRequest request);

	@RequestMapping("/processNew2")
	APIResult<List<BpmDefinePo>> processNew2();

	@RequestMapping("/favorited")
	APIResult<APIPageList<BpmDefinePo>> favorited(APIRequest request);

	@RequestMapping("/favoritedNew")
	APIResult<List<Favorites>> favoritedNew(APIRequest request);

	@RequestMapping("/favoritedNew2")
	APIResult<List<Favorites>> favoritedNew2();

	@RequestMapping("/myRequestCount")
	APIResult<Integer> myRequestCount(APIRequest request);

	@RequestMapping("/myRequest")
	APIResult<APIPageList<BpmInstPo>> myRequest(APIRequest request);

	@RequestMapping("/myRequest2")
	APIResult<List<BpmInstPo>> myRequest2();

	@RequestMapping("/myCompleted")
	APIResult<APIPageList<BpmInstPo>> myCompleted(APIRequest request);

	@RequestMapping("/myDraftCount")
	APIResult<Integer> myDraftCount(APIRequest request);

	@RequestMapping("/myDraft")
	APIResult<APIPageList<BpmInstPo>> myDraft(APIRequest request);

	@RequestMapping("/myRevokeCount")
	APIResult<Integer> myRevokeCount(APIRequest request);

	/**
	 * Takes an array of ids and returns no payload, only the state and message.
	 */
	@RequestMapping("/removeDraft")
	APIResult<Void> removeDraft(String[] ids);

	@RequestMapping("/findDashboardBpmn")
	APIResult<List<Infobox>> findDashboardBpmn();

	@RequestMapping("/findDashboardPending")
	APIResult<List<Infobox>> findDashboardPending();
}
