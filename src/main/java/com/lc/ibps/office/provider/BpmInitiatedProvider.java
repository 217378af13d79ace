/*
 * Serves the personal-office process centre: dashboard tiles that show counts, plus list and count
 * endpoints for new processes, favourites, my requests, my completions, drafts and revocations.
 * Each dashboard endpoint creates Infobox tiles in a fixed order. For each tile a helper fills the
 * display fields, sets dataText to "-1", adds the tile to a shared list, and then either fetches
 * its count at once or queues the fetch, depending on the bpm.dashboard.multi-task property.
 * Queued work starts only after every tile is registered, through MultiTaskExecutor or
 * Async.beginWork. Each lookup writes its number back into its own tile, and a failed lookup
 * throws BaseException.
 */
package com.lc.ibps.office.provider;

import com.jd.platform.async.executor.Async;
import com.jd.platform.async.wrapper.WorkerWrapper;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.monitor.StopWatchUtil;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.framework.executor.MultiTaskExecutor;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.bpmn.api.service.BpmProcInstService;
import com.lc.ibps.bpmn.domain.BpmInst;
import com.lc.ibps.bpmn.helper.BpmInstBuilder;
import com.lc.ibps.bpmn.persistence.entity.BpmDefinePo;
import com.lc.ibps.bpmn.persistence.entity.BpmInstPo;
import com.lc.ibps.bpmn.repository.BpmDefineRepository;
import com.lc.ibps.bpmn.repository.BpmInstRepository;
import com.lc.ibps.bpmn.repository.BpmTaskRepository;
import com.lc.ibps.cloud.entity.APIPageList;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.provider.GenericProvider;
import com.lc.ibps.common.api.ITypeService;
import com.lc.ibps.common.cat.persistence.entity.TypePo;
import com.lc.ibps.common.desktop.entity.Favorites;
import com.lc.ibps.common.desktop.entity.Infobox;
import com.lc.ibps.office.api.IBpmInitiatedService;
import com.lc.ibps.office.api.IBpmReceivedService;
import com.lc.ibps.office.jd.entity.DashboardEntity;
import com.lc.ibps.office.jd.worker.DashboardWorker;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Function;

import javax.annotation.Resource;

import org.slf4j.event.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Spring bean implementing IBpmInitiatedService. The injected repositories and services are shared
 * by all requests; per-request state lives only in locals and in the Infobox objects each
 * dashboard call creates.
 */
@Api(tags ={"个人办公-流程中心"}, value = "个人办公-流程中心")
@Service
public class BpmInitiatedProvider extends GenericProvider implements IBpmInitiatedService {

	// Source of process definitions for the new-process and favourites queries, which pass it the
	// current user id and the super-user flag.
	@Resource
	private BpmDefineRepository bpmDefineRepository;
	// Instance queries for my requests, completions, drafts and revocations, and the source of the
	// domain object used to delete drafts.
	@Resource
	private BpmInstRepository bpmInstRepository;
	@Resource
	private BpmProcInstService bpmProcInstService;
	@Resource
	private BpmTaskRepository bpmTaskRepository;
	// Called once per definition that has a type id, to fill in the type name shown in lists.
	@Autowired
	private ITypeService typeService;
	// Supplies the pending, handled, completed and per-type pending counts that most dashboard
	// tiles display.
	@Autowired
	private IBpmReceivedService bpmReceivedService;

	// Desktop dashboard with eight tiles, in this order: pending, handled, completed, delegate,
	// new process, my request, my completed, my draft. The live list is set as the result data
	// before any tile is added, so tiles added and counts written later are all returned.
	@ApiOperation(value = "流程仪表盘", notes = "流程仪表盘")
	public APIResult<List<Infobox>> findDashboard() {
		APIResult<List<Infobox>> result = new APIResult<List<Infobox>>();
		
		// Keys the thread-local stopwatch, so the laps below and the final print in the finally
		// block belong to this call only.
		String localId = UniqueIdUtil.getId();
		String step = "stop watch find dashboard";
		
		try {
			// Selects how counts are fetched: "executor" and "jd-async-tool" (compared ignoring
			// case) queue the work. Any other value, including the empty default, fetches each
			// count inline inside its helper call.
			String multiTaskType = AppUtil.getProperty("bpm.dashboard.multi-task", "");
			// Timeout handed to Async.beginWork, 3000 when the property is unset; it is read in
			// every mode but used only by the jd-async-tool branch.
			int timeout = AppUtil.getProperty("bpm.dashboard.jd-async-tool-timeout", Integer.class, 3000);
			
			String name = "Dashboard";
			// Created on every call even when another mode is selected; it receives tasks only
			// when multiTaskType is executor.
			MultiTaskExecutor executor = new MultiTaskExecutor(name);
			List<WorkerWrapper> workerWrappers = new ArrayList<WorkerWrapper>();
			List<Infobox> list = new ArrayList<Infobox>();
			result.setData(list);
			
			// 获取待办事宜
			StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "pending count");
			// Each tile has its own try block, so an exception skips only that tile. In inline
			// mode the exception is the lookup's BaseException, and the tile is already in the
			// list with dataText -1 and its message set.
			try {
				Infobox infobox = new Infobox();
				pending(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			
			// 获取已办事宜
			StopWatchUtil.stopAndStartNewLocal(localId, step, "handled count");
			try {
				Infobox infobox = new Infobox();
				handled(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			
			// 获取办结事宜
			StopWatchUtil.stopAndStartNewLocal(localId, step, "completed count");
			try {
				Infobox infobox = new Infobox();
				completed(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			
			// 获取代理事宜
			StopWatchUtil.stopAndStartNewLocal(localId, step, "delegate count");
			try {
				Infobox infobox = new Infobox();
				delegate(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			
			// 获取新建流程
			StopWatchUtil.stopAndStartNewLocal(localId, step, "new process count");
			try {
				Infobox infobox = new Infobox();
				newProcess(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			
			// 获取我的请求
			StopWatchUtil.stopAndStartNewLocal(localId, step, "my request count");
			try {
				Infobox infobox = new Infobox();
				myRequest(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			
			// 获取我的办结
			StopWatchUtil.stopAndStartNewLocal(localId, step, "my completed count");
			try {
				Infobox infobox = new Infobox();
				myCompleted(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			
			// 获取我的草稿
			StopWatchUtil.stopAndStartNewLocal(localId, step, "my draft count");
			try {
				Infobox infobox = new Infobox();
				myDraft(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			
			// Begin Working
			if ("executor".equalsIgnoreCase(multiTaskType)) {
				executor.start();
				executor.waitForTasks();
				
				// 销毁
				executor = null;
			} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
				// Hands every collected wrapper to Async.beginWork with the configured timeout. A
				// tile whose count has not been written when the response is built still shows -1.
				Async.beginWork(timeout, workerWrappers.toArray(new WorkerWrapper[0]));
			}
		} catch (Exception e) {
			// Reached only for failures outside the per-tile try blocks, such as reading
			// properties or starting the queued work.
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
			return result;
		} finally {
			// Runs on both the normal and the error path, so the stopwatch opened for localId is
			// always stopped and printed.
			StopWatchUtil.stopAndPrintLocal(localId, step);
		}

		return result;
	}
	
	// Mobile variant without stopwatch timing. It drops the my-completed tile and adds my revoke,
	// giving eight tiles in this order: pending, handled, completed, my request, new process, my
	// draft, my revoke, delegate.
	@ApiOperation(value = "流程仪表盘-移动端", notes = "流程仪表盘-移动端")
	public APIResult<List<Infobox>> findDashboardMobile() {
		APIResult<List<Infobox>> result = new APIResult<List<Infobox>>();
		
		try {
			String multiTaskType = AppUtil.getProperty("bpm.dashboard.multi-task", "");
			int timeout = AppUtil.getProperty("bpm.dashboard.jd-async-tool-timeout", Integer.class, 3000);
			
			String name = "Dashboard";
			MultiTaskExecutor executor = new MultiTaskExecutor(name);
			List<WorkerWrapper> workerWrappers = new ArrayList<WorkerWrapper>();
			List<Infobox> list = new ArrayList<Infobox>();
			// As on the desktop, the list is attached before tiles are added, so later writes into
			// each Infobox reach the response.
			result.setData(list);
			
			// 获取待办事宜
			try {
				Infobox infobox = new Infobox();
				pending(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			
			// 获取已办事宜
			try {
				Infobox infobox = new Infobox();
				handled(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			
			// 获取办结事宜
			try {
				Infobox infobox = new Infobox();
				completed(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			
			// 获取我的请求
			try {
				Infobox infobox = new Infobox();
				myRequest(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			
			// 获取新建流程
			try {
				Infobox infobox = new Infobox();
				newProcess(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			
			// 获取我的草稿
			try {
				Infobox infobox = new Infobox();
				myDraft(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			
			// 获取我的撤销
			try {
				Infobox infobox = new Infobox();
				// Only this dashboard adds the revoke tile; its count comes from myRevokeCount,
				// which loads the whole revoke list to measure it.
				myRevoke(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			
			// 获取代理事宜
			try {
				Infobox infobox = new Infobox();
				delegate(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			
			// Begin Working
			if ("executor".equalsIgnoreCase(multiTaskType)) {
				executor.start();
				executor.waitForTasks();
				
				// 销毁
				executor = null;
			} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
				Async.beginWork(timeout, workerWrappers.toArray(new WorkerWrapper[0]));
			}
		} catch (Exception e) {
			// Unlike the desktop method there is no early return here; control falls through to
			// the same final return of result.
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}

		return result;
	}
	
	// Tile helpers share one shape: set the display fields, set the -1 placeholder, add the tile,
	// then pick a mode. Executor mode queues a Callable named name.url, for example
	// Dashboard.myRevoke. jd-async-tool mode appends a WorkerWrapper. Otherwise the lookup runs
	// now and its BaseException reaches the caller's try block.
	private void myRevoke(String multiTaskType, String name, MultiTaskExecutor executor, List<WorkerWrapper> workerWrappers,
			List<Infobox> list, Infobox infobox) {
		infobox.setIcon("ibps-icon-pencil-square-o");
		infobox.setColor("yellow-crusta");
		infobox.setDataContent("我的撤销");
		infobox.setUrl("myRevoke");
		
		infobox.setAlias("myRevoke");
		// -1 marks a count not yet fetched; the lookup replaces it only when the result succeeds
		// and carries data.
		infobox.setDataText("-1");
		
		// Added before any lookup runs, so the tile appears even when its count fails; the lookup
		// later mutates this same object.
		list.add(infobox);
		
		if ("executor".equalsIgnoreCase(multiTaskType)) {
			// The anonymous Callable captures the effectively final infobox and writes into it
			// whenever the executor runs the task.
			executor.addTask(name + "." + infobox.getUrl(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					logger.debug("myRevoke starting...");
					getMyRevoke(infobox);
					return null;
				}
			});
		} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
			// The function's own parameter shadows the captured tile, so it acts on whatever
			// Infobox it is applied to. DashboardEntity bundles it with this tile for the
			// DashboardWorker.
			Function<Infobox, Void> func = new Function<Infobox, Void>() {
				public Void apply(Infobox infobox) {
					getMyRevoke(infobox);
					return null;
				}
			};
			
			DashboardEntity entity = new DashboardEntity(func, infobox);
			DashboardWorker worker = new DashboardWorker();
			
			// The same DashboardWorker object is registered as both worker and callback, with the
			// entity as its parameter. The wrapper is only collected here; the dashboard method
			// passes all wrappers to Async.beginWork.
			WorkerWrapper<DashboardEntity, Void> workerWrapper = new WorkerWrapper.Builder<DashboardEntity, Void>()
					.worker(worker)
					.callback(worker)
					.param(entity)
					.build();
			workerWrappers.add(workerWrapper);
		} else {
			// Inline mode: the count is fetched on the request thread before the next tile is even
			// set up, so total time is the sum of all lookups.
			getMyRevoke(infobox);
		}
	}
	
	// Draft tile. Its alias is myDraft while its url, and so its task name, uses myDrafts, for
	// example Dashboard.myDrafts.
	private void myDraft(String multiTaskType, String name, MultiTaskExecutor executor, List<WorkerWrapper> workerWrappers,
			List<Infobox> list, Infobox infobox) {
		infobox.setIcon("ibps-icon-pencil-square-o");
		infobox.setColor("yellow-crusta");
		infobox.setDataContent("我的草稿");
		infobox.setUrl("myDrafts");
		
		infobox.setAlias("myDraft");
		infobox.setDataText("-1");
		
		list.add(infobox);
		
		if ("executor".equalsIgnoreCase(multiTaskType)) {
			executor.addTask(name + "." + infobox.getUrl(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					logger.debug("myDrafts starting...");
					getMyDrafts(infobox);
					return null;
				}
			});
		} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
			Function<Infobox, Void> func = new Function<Infobox, Void>() {
				public Void apply(Infobox infobox) {
					getMyDrafts(infobox);
					return null;
				}
			};
			
			DashboardEntity entity = new DashboardEntity(func, infobox);
			DashboardWorker worker = new DashboardWorker();
			
			WorkerWrapper<DashboardEntity, Void> workerWrapper = new WorkerWrapper.Builder<DashboardEntity, Void>()
					.worker(worker)
					.callback(worker)
					.param(entity)
					.build();
			workerWrappers.add(workerWrapper);
		} else {
			getMyDrafts(infobox);
		}
	}
	
	// Completed-by-me tile that also carries statistic fields; its count comes from
	// IBpmReceivedService.completedCount, not from this class's myCompleted list endpoint.
	private void myCompleted(String multiTaskType, String name, MultiTaskExecutor executor, List<WorkerWrapper> workerWrappers,
			List<Infobox> list, Infobox infobox) {
		infobox.setIcon("ibps-icon-check-square-o");
		infobox.setColor("grey-steel");
		infobox.setDataContent("我的办结");
		infobox.setStatType(2);
		infobox.setStatStatus(2);
		// Math.random() lies in [0,1), so the cast yields 0 to 99; for example 0.374 gives "37%".
		// The value is new on every call and independent of the fetched count.
		infobox.setStatData((int) (Math.random() * 100) + "%");
		infobox.setUrl("myCompleted");
		
		infobox.setAlias("myCompleted");
		infobox.setDataText("-1");
		
		list.add(infobox);
		
		if ("executor".equalsIgnoreCase(multiTaskType)) {
			executor.addTask(name + "." + infobox.getUrl(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					logger.debug("myCompleted starting...");
					getMyCompleted(infobox);
					return null;
				}
			});
		} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
			Function<Infobox, Void> func = new Function<Infobox, Void>() {
				public Void apply(Infobox infobox) {
					getMyCompleted(infobox);
					return null;
				}
			};
			
			DashboardEntity entity = new DashboardEntity(func, infobox);
			DashboardWorker worker = new DashboardWorker();
			
			WorkerWrapper<DashboardEntity, Void> workerWrapper = new WorkerWrapper.Builder<DashboardEntity, Void>()
					.worker(worker)
					.callback(worker)
					.param(entity)
					.build();
			workerWrappers.add(workerWrapper);
		} else {
			getMyCompleted(infobox);
		}
	}
	
	// My-request tile, counted by calling this class's myRequestCount with an empty APIRequest.
	private void myRequest(String multiTaskType, String name, MultiTaskExecutor executor, List<WorkerWrapper> workerWrappers,
			List<Infobox> list, Infobox infobox) {
		infobox.setIcon("ibps-icon-hand-o-up");
		infobox.setColor("blue-madison");
		infobox.setDataContent("我的请求");
		infobox.setUrl("myRequest");
		
		infobox.setAlias("myRequest");
		infobox.setDataText("-1");
		
		list.add(infobox);
		
		if ("executor".equalsIgnoreCase(multiTaskType)) {
			executor.addTask(name + "." + infobox.getUrl(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					logger.debug("myRequest starting...");
					getMyRequest(infobox);
					return null;
				}
			});
		} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
			Function<Infobox, Void> func = new Function<Infobox, Void>() {
				public Void apply(Infobox infobox) {
					getMyRequest(infobox);
					return null;
				}
			};
			
			DashboardEntity entity = new DashboardEntity(func, infobox);
			DashboardWorker worker = new DashboardWorker();
			
			WorkerWrapper<DashboardEntity, Void> workerWrapper = new WorkerWrapper.Builder<DashboardEntity, Void>()
					.worker(worker)
					.callback(worker)
					.param(entity)
					.build();
			workerWrappers.add(workerWrapper);
		} else {
			getMyRequest(infobox);
		}
	}
	
	// New-process tile. Its count is the number of deployed main definitions the user may start,
	// taken from processNewCount.
	private void newProcess(String multiTaskType, String name, MultiTaskExecutor executor, List<WorkerWrapper> workerWrappers,
			List<Infobox> list, Infobox infobox) {
		infobox.setIcon("ibps-icon-file-o");
		infobox.setColor("green-meadow");
		infobox.setDataContent("新建流程");
		infobox.setUrl("newProcess");
		
		infobox.setAlias("newProcess");
		infobox.setDataText("-1");
		
		list.add(infobox);
		
		if ("executor".equalsIgnoreCase(multiTaskType)) {
			executor.addTask(name + "." + infobox.getUrl(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					logger.debug("newProcess starting...");
					getNewProcess(infobox);
					return null;
				}
			});
		} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
			Function<Infobox, Void> func = new Function<Infobox, Void>() {
				public Void apply(Infobox infobox) {
					getNewProcess(infobox);
					return null;
				}
			};
			
			DashboardEntity entity = new DashboardEntity(func, infobox);
			DashboardWorker worker = new DashboardWorker();
			
			WorkerWrapper<DashboardEntity, Void> workerWrapper = new WorkerWrapper.Builder<DashboardEntity, Void>()
					.worker(worker)
					.callback(worker)
					.param(entity)
					.build();
			workerWrappers.add(workerWrapper);
		} else {
			getNewProcess(infobox);
		}
	}
	
	// Delegate tile with alias taskChange and url delegateMatters; its count is the sum of the
	// shift and assignee pending counts.
	private void delegate(String multiTaskType, String name, MultiTaskExecutor executor, List<WorkerWrapper> workerWrappers,
			List<Infobox> list, Infobox infobox) {
		infobox.setIcon("ibps-icon-share");
		infobox.setColor("red-pink");
		infobox.setDataContent("转办代理事宜");
		infobox.setUrl("delegateMatters");
		
		infobox.setAlias("taskChange");
		infobox.setDataText("-1");
		
		list.add(infobox);
		
		if ("executor".equalsIgnoreCase(multiTaskType)) {
			executor.addTask(name + "." + infobox.getUrl(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					logger.debug("delegateMatters starting...");
					getDelegateMatters(infobox);
					return null;
				}
			});
		} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
			Function<Infobox, Void> func = new Function<Infobox, Void>() {
				public Void apply(Infobox infobox) {
					getDelegateMatters(infobox);
					return null;
				}
			};
			
			DashboardEntity entity = new DashboardEntity(func, infobox);
			DashboardWorker worker = new DashboardWorker();
			
			WorkerWrapper<DashboardEntity, Void> workerWrapper = new WorkerWrapper.Builder<DashboardEntity, Void>()
					.worker(worker)
					.callback(worker)
					.param(entity)
					.build();
			workerWrappers.add(workerWrapper);
		} else {
			getDelegateMatters(infobox);
		}
	}
	
	// Completed-matters tile, counted by handledCount with the end parameter set to true.
	private void completed(String multiTaskType, String name, MultiTaskExecutor executor, List<WorkerWrapper> workerWrappers,
			List<Infobox> list, Infobox infobox) {
		infobox.setIcon("ibps-icon-check");
		infobox.setColor("green");
		infobox.setDataContent("办结事宜");
		infobox.setUrl("completedMatters");
		
		infobox.setAlias("completed");
		infobox.setDataText("-1");
		
		list.add(infobox);
		
		if ("executor".equalsIgnoreCase(multiTaskType)) {
			executor.addTask(name + "." + infobox.getUrl(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					logger.debug("completedMatters starting...");
					getCompletedMatters(infobox);
					return null;
				}
			});
		} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
			Function<Infobox, Void> func = new Function<Infobox, Void>() {
				public Void apply(Infobox infobox) {
					getCompletedMatters(infobox);
					return null;
				}
			};
			
			DashboardEntity entity = new DashboardEntity(func, infobox);
			DashboardWorker worker = new DashboardWorker();
			
			WorkerWrapper<DashboardEntity, Void> workerWrapper = new WorkerWrapper.Builder<DashboardEntity, Void>()
					.worker(worker)
					.callback(worker)
					.param(entity)
					.build();
			workerWrappers.add(workerWrapper);
		} else {
			getCompletedMatters(infobox);
		}
	}
	
	// Handled tile with statistic type and status 1 and a random percentage; its count comes from
	// handledTaskCount.
	private void handled(String multiTaskType, String name, MultiTaskExecutor executor, List<WorkerWrapper> workerWrappers,
			List<Infobox> list, Infobox infobox) {
		infobox.setIcon("ibps-icon-flag");
		infobox.setColor("red");
		infobox.setDataContent("已办事宜");
		infobox.setStatType(1);
		infobox.setStatStatus(1);
		infobox.setStatData((int) (Math.random() * 100) + "%");
		infobox.setUrl("handledTasks");
		
		infobox.setAlias("handled");
		infobox.setDataText("-1");
		
		list.add(infobox);
		
		if ("executor".equalsIgnoreCase(multiTaskType)) {
			executor.addTask(name + "." + infobox.getUrl(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					logger.debug("handledTasks starting...");
					getHandledTasks(infobox);
					return null;
				}
			});
		} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
			Function<Infobox, Void> func = new Function<Infobox, Void>() {
				public Void apply(Infobox infobox) {
					getHandledTasks(infobox);
					return null;
				}
			};
			
			DashboardEntity entity = new DashboardEntity(func, infobox);
			DashboardWorker worker = new DashboardWorker();
			
			WorkerWrapper<DashboardEntity, Void> workerWrapper = new WorkerWrapper.Builder<DashboardEntity, Void>()
					.worker(worker)
					.callback(worker)
					.param(entity)
					.build();
			workerWrappers.add(workerWrapper);
		} else {
			getHandledTasks(infobox);
		}
	}
	
	// Pending tile, placed first in both dashboards that include it; counted by
	// IBpmReceivedService.pendingCount.
	private void pending(String multiTaskType, String name, MultiTaskExecutor executor, List<WorkerWrapper> workerWrappers,
			List<Infobox> list, Infobox infobox) {
		infobox.setIcon("ibps-icon-comments");
		infobox.setColor("blue");
		infobox.setDataContent("待办事宜");
		infobox.setUrl("pendingMatters");
		
		infobox.setAlias("pending");
		infobox.setDataText("-1");
		
		list.add(infobox);
		
		if ("executor".equalsIgnoreCase(multiTaskType)) {
			executor.addTask(name + "." + infobox.getUrl(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					logger.debug("pendingMatters starting...");
					getPendingMatters(infobox);
					return null;
				}
			});
		} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
			Function<Infobox, Void> func = new Function<Infobox, Void>() {
				public Void apply(Infobox infobox) {
					getPendingMatters(infobox);
					return null;
				}
			};
			
			DashboardEntity entity = new DashboardEntity(func, infobox);
			DashboardWorker worker = new DashboardWorker();
			
			WorkerWrapper<DashboardEntity, Void> workerWrapper = new WorkerWrapper.Builder<DashboardEntity, Void>()
					.worker(worker)
					.callback(worker)
					.param(entity)
					.build();
			workerWrappers.add(workerWrapper);
		} else {
			getPendingMatters(infobox);
		}
	}
	
	// Variant used by findDashboardPending. The caller passes an already filled tile, so this
	// method only adds it and schedules the lookup; type selects which pending count is fetched.
	private void pendingCount(String multiTaskType, String name, MultiTaskExecutor executor, List<WorkerWrapper> workerWrappers,
			List<Infobox> list, Infobox infobox, String type) {
		list.add(infobox);
		
		if ("executor".equalsIgnoreCase(multiTaskType)) {
			// The type is part of the task name because five tiles share the url pendingItems.
			// Without it, employee and org would both be named Dashboard-pending.pendingItems.
			executor.addTask(name + "." +type+"."+infobox.getUrl(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					logger.debug("pending by user type starting...");
					getPendingCount(infobox, type);
					return null;
				}
			});
		} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
			Function<Infobox, Void> func = new Function<Infobox, Void>() {
				public Void apply(Infobox infobox) {
					getPendingCount(infobox, type);
					return null;
				}
			};
			
			DashboardEntity entity = new DashboardEntity(func, infobox);
			DashboardWorker worker = new DashboardWorker();
			
			WorkerWrapper<DashboardEntity, Void> workerWrapper = new WorkerWrapper.Builder<DashboardEntity, Void>()
					.worker(worker)
					.callback(worker)
					.param(entity)
					.build();
			workerWrappers.add(workerWrapper);
		} else {
			// Inline mode: a failed count throws out of getPendingCount, and the dashboard's
			// per-tile try block logs it.
			getPendingCount(infobox, type);
		}
	}
	
	// Count lookups share one shape. count starts at -1; the result must succeed and carry data;
	// the number is then written as text, so a revoke count of 4 sets dataText to "4". Otherwise
	// the cause goes into the tile's message and a BaseException with that cause is thrown.
	private void getMyRevoke(Infobox infobox) {
		int count = -1;
		APIRequest request = new APIRequest();
		// Calls this class's endpoint directly with an empty request, so the query uses whatever
		// getQueryFilter builds from an empty APIRequest.
		APIResult<Integer> revokeResult = myRevokeCount(request);
		if(revokeResult.isSuccess() && BeanUtils.isNotEmpty(revokeResult.getData())){
			count = revokeResult.getData();
			infobox.setDataText(count + "");
		}else{
			// The message is set before throwing, so the tile itself carries the reason to the
			// client even though the exception is only logged.
			infobox.setMessage(revokeResult.getCause());
			throw new BaseException(revokeResult.getCause());
		}
	}
	
	// Draft count from myDraftCount. On failure dataText stays -1 and the exception propagates to
	// whoever ran the lookup.
	private void getMyDrafts(Infobox infobox) {
		int count = -1;
		APIRequest request = new APIRequest();
		APIResult<Integer> draftResult = myDraftCount(request);
		if(draftResult.isSuccess() && BeanUtils.isNotEmpty(draftResult.getData())){
			count = draftResult.getData();
			infobox.setDataText(count + "");
		}else{
			infobox.setMessage(draftResult.getCause());
			throw new BaseException(draftResult.getCause());
		}
	}
	
	// Counts through bpmReceivedService.completedCount; a count of 12 sets the tile text to "12".
	private void getMyCompleted(Infobox infobox) {
		int count = -1;
		APIRequest request = new APIRequest();
		APIResult<Integer> completedResult = bpmReceivedService.completedCount(request);
		if(completedResult.isSuccess() && BeanUtils.isNotEmpty(completedResult.getData())){
			count = completedResult.getData();
			infobox.setDataText(count + "");
		}else{
			infobox.setMessage(completedResult.getCause());
			throw new BaseException(completedResult.getCause());
		}
	}
	
	// Counts through myRequestCount; any failure inside that endpoint arrives here as an
	// unsuccessful result rather than as an exception.
	private void getMyRequest(Infobox infobox) {
		int count = -1;
		APIRequest request = new APIRequest();
		APIResult<Integer> requestResult = myRequestCount(request);
		if(requestResult.isSuccess() && BeanUtils.isNotEmpty(requestResult.getData())){
			count = requestResult.getData();
			infobox.setDataText(count + "");
		}else{
			infobox.setMessage(requestResult.getCause());
			throw new BaseException(requestResult.getCause());
		}
	}
	
	// Counts through processNewCount, so the register.enabled and super-user rules of that
	// endpoint apply here too.
	private void getNewProcess(Infobox infobox) {
		int count = -1;
		APIRequest request = new APIRequest();
		APIResult<Integer> processNewResult = processNewCount(request); 
		if(processNewResult.isSuccess() && BeanUtils.isNotEmpty(processNewResult.getData())){
			count = processNewResult.getData();
			infobox.setDataText(count + "");
		}else{
			infobox.setMessage(processNewResult.getCause());
			throw new BaseException(processNewResult.getCause());
		}
	}
	
	// Adds two pending counts. Shift is fetched first and assignee only if shift succeeded; for
	// shift 3 and assignee 2 the tile shows "5". If either call fails, the tile gets that call's
	// cause and no number is written.
	private void getDelegateMatters(Infobox infobox) {
		int count = -1;
		APIResult<Integer> changeResult = getPendingCountByType("shift");
		if(changeResult.isSuccess() && BeanUtils.isNotEmpty(changeResult.getData())){
			count  = changeResult.getData();
			APIResult<Integer> assigneeResult = getPendingCountByType("assignee");
			if(assigneeResult.isSuccess() && BeanUtils.isNotEmpty(assigneeResult.getData())){
				// A shift count of -1 is reset to 0 before adding, so shift -1 with assignee 2
				// shows "2" rather than "1".
				if(-1 == count){
					count = 0;
				}
				count = count + assigneeResult.getData();
				infobox.setDataText(count + "");
			}else{
				infobox.setMessage(assigneeResult.getCause());
				throw new BaseException(assigneeResult.getCause());
			}
		}else{
			infobox.setMessage(changeResult.getCause());
			throw new BaseException(changeResult.getCause());
		}
	}
	
	// Completed matters reuse handledCount, narrowed by end=true.
	private void getCompletedMatters(Infobox infobox) {
		int count = -1;
		APIRequest request = new APIRequest();
		request.addParameters("end", "true");
		APIResult<Integer> handledResult = bpmReceivedService.handledCount(request); 
		if(handledResult.isSuccess() && BeanUtils.isNotEmpty(handledResult.getData())){
			count = handledResult.getData();
			infobox.setDataText(count + "");
		}else{
			infobox.setMessage(handledResult.getCause());
			throw new BaseException(handledResult.getCause());
		}
	}
	
	private void getHandledTasks(Infobox infobox) {
		int count = -1;
		APIRequest request = new APIRequest();
		// getHandledTasks also passes end=true but calls handledTaskCount, so the two tiles can
		// show different numbers for the same user.
		request.addParameters("end", "true");
		APIResult<Integer> handledResult = bpmReceivedService.handledTaskCount(request); 
		if(handledResult.isSuccess() && BeanUtils.isNotEmpty(handledResult.getData())){
			count = handledResult.getData();
			infobox.setDataText(count + "");
		}else{
			infobox.setMessage(handledResult.getCause());
			throw new BaseException(handledResult.getCause());
		}
	}
	
	// The plain pending count, fetched with an empty request and no type split.
	private void getPendingMatters(Infobox infobox) {
		int count = -1;
		APIRequest request = new APIRequest();
		APIResult<Integer> taskResult = bpmReceivedService.pendingCount(request); 
		if(taskResult.isSuccess() && BeanUtils.isNotEmpty(taskResult.getData())){
			count = taskResult.getData();
			infobox.setDataText(count + "");
		}else{
			infobox.setMessage(taskResult.getCause());
			throw new BaseException(taskResult.getCause());
		}
	}
	
	// Counts deployed main definitions the current user may start. The super-user flag is
	// consulted only when register.enabled is false; when it is true the query always runs with
	// isSuper false.
	@ApiOperation(value = "新建流程列表统计", notes = "新建流程列表统计")
	public APIResult<Integer> processNewCount(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<Integer> result = new APIResult<Integer>();
		try {
			boolean isSuper = false;
			// Boolean.valueOf yields true only for "true" in any letter case, so any other value,
			// including the default, leaves isSuper to be read from the context.
			boolean registerEnabled = Boolean.valueOf(AppUtil.getProperty("register.enabled", "false"));
			if (!registerEnabled) {
				isSuper = ContextUtil.isSuper();
			}
			// The fixed filters below are added to the filter built from the request's own query
			// parameters.
			QueryFilter queryFilter = getQueryFilter(request);
			queryFilter.addFilter("is_main_", "Y", QueryOP.EQUAL);
			queryFilter.addFilter("status_", "deploy", QueryOP.EQUAL);
			// rightType=start is passed as a query parameter rather than as a column filter,
			// alongside the user id and isSuper given to the repository.
			queryFilter.addParamsFilter("rightType", "start");
			Integer count = bpmDefineRepository.queryCount(queryFilter, ContextUtil.getCurrentUserId(), isSuper);
			result.setData(count);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Paged list counterpart of processNewCount with the same filters. It also loads favourite
	// flags and type names unless the request carries skipBuildInternal.
	@ApiOperation(value = "新建流程列表", notes = "新建流程列表")
	public APIResult<APIPageList<BpmDefinePo>> processNew(@ApiParam(name = "request", value = "传入查询请求json字符串", required = true) @RequestBody(required = true) APIRequest request) {
		APIResult<APIPageList<BpmDefinePo>> result = new APIResult<APIPageList<BpmDefinePo>>();
		try {
			boolean isSuper = false;
			boolean registerEnabled = Boolean.valueOf(AppUtil.getProperty("register.enabled", "false"));
			if (!registerEnabled) {
				isSuper = ContextUtil.isSuper();
			}
			QueryFilter queryFilter = getQueryFilter(request);
			queryFilter.addFilter("is_main_", "Y", QueryOP.EQUAL);
			queryFilter.addFilter("status_", "deploy", QueryOP.EQUAL);
			queryFilter.addParamsFilter("rightType", "start");
			// Extra query parameter that only the list query receives; processNewCount does not
			// add it.
			queryFilter.addParamsFilter("countSqlKey", "queryCount");
			List<BpmDefinePo> list = bpmDefineRepository.query(queryFilter, ContextUtil.getCurrentUserId(), isSuper);
			// Only the presence of the key matters, not its value. Skipping saves a favourites
			// load and one typeService call per definition.
			if(!request.containParameterKey("skipBuildInternal")){
				bpmDefineRepository.loadFavorites(list, ContextUtil.getCurrentUserId());
				this.setTypeName(list);
			}
			APIPageList<BpmDefinePo> apiPageList = getAPIPageList(list);
			result.setData(apiPageList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
	// Parameterless form that calls processNew with APIRequest(1, 20) and unwraps the page. On
	// failure or no data it returns an empty list, and the failure cause is not carried over.
	@ApiOperation(value = "新建流程列表", notes = "新建流程列表")
	public APIResult<List<BpmDefinePo>> processNew2() {
		APIResult<List<BpmDefinePo>> result = new APIResult<List<BpmDefinePo>>();
		APIResult<APIPageList<BpmDefinePo>> page = this.processNew(new APIRequest(1, 20));
		if(page.isSuccess() && BeanUtils.isNotEmpty(page.getData())){
			result.setData(page.getData().getDataResult());
		}else{
			result.setData(new ArrayList<>());
		}
		return result;
	}
	
	// Sets typeName on each definition with a type id by calling typeService.get once per
	// definition, so ten definitions mean ten calls even if they share a type. A failed lookup is
	// logged as a warning and leaves that name unset; an empty list returns at once.
	private void setTypeName(List<BpmDefinePo> list) {
		if (BeanUtils.isEmpty(list)) {
			return;
		}
		APIResult<TypePo> result = null;
		for (BpmDefinePo po : list) {
			if (BeanUtils.isNotEmpty(po.getTypeId())) {
				result = typeService.get(po.getTypeId());
				if (result.isSuccess()) {
					if (BeanUtils.isNotEmpty(result.getData())) {
						po.setTypeName(result.getData().getName());
					}
				} else {
					logger.warn("{}", result.getCause());
				}
			}
		}
	}
	
	// Lists the user's favourite definitions under the same main, deploy and start-right filters
	// as processNew, as a page.
	@ApiOperation(value = "流程收藏列表", notes = "流程收藏列表")
	public APIResult<APIPageList<BpmDefinePo>> favorited(@ApiParam(name="request", value="传入查询请求json字符串", required=true) @RequestBody(required=true) APIRequest request) {
		APIResult<APIPageList<BpmDefinePo>> result = new APIResult<APIPageList<BpmDefinePo>>();
		try {
			boolean isSuper = false;
			boolean registerEnabled = Boolean.valueOf(AppUtil.getProperty("register.enabled", "false"));
			if (!registerEnabled) {
				isSuper = ContextUtil.isSuper();
			}
			QueryFilter queryFilter = getQueryFilter(request);
			queryFilter.addFilter("is_main_", "Y", QueryOP.EQUAL);
			queryFilter.addFilter("status_", "deploy", QueryOP.EQUAL);
			queryFilter.addParamsFilter("rightType", "start");
			List<BpmDefinePo> list = this.bpmDefineRepository.queryByFavorites(queryFilter, ContextUtil.getCurrentUserId(), isSuper);
			// Every returned definition is marked favourite because the query itself selects
			// favourites; processNew instead sets the flag through loadFavorites.
			for (BpmDefinePo bpmDefinePo : list) {
				bpmDefinePo.setFavorites(true);
			}
			if(!request.containParameterKey("skipBuildInternal")){
				this.setTypeName(list);
			}
			APIPageList<BpmDefinePo> apiPageList = getAPIPageList(list);
			result.setData(apiPageList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
	// Same query as favorited, but wrapped in a single Favorites group with key bpm and url
	// favorites instead of a page.
	@Override
	@ApiOperation(value = "流程收藏列表", notes = "流程收藏列表")
	public APIResult<List<Favorites>> favoritedNew(@ApiParam(name="request", value="传入查询请求json字符串", required=true) @RequestBody(required=true) APIRequest request) {
		APIResult<List<Favorites>> result = new APIResult<List<Favorites>>();
		try {
			boolean isSuper = false;
			boolean registerEnabled = Boolean.valueOf(AppUtil.getProperty("register.enabled", "false"));
			if (!registerEnabled) {
				isSuper = ContextUtil.isSuper();
			}
			QueryFilter queryFilter = getQueryFilter(request);
			queryFilter.addFilter("is_main_", "Y", QueryOP.EQUAL);
			queryFilter.addFilter("status_", "deploy", QueryOP.EQUAL);
			queryFilter.addParamsFilter("rightType", "start");
			List<BpmDefinePo> list = this.bpmDefineRepository.queryByFavorites(queryFilter, ContextUtil.getCurrentUserId(), isSuper);
			for (BpmDefinePo bpmDefinePo : list) {
				bpmDefinePo.setFavorites(true);
			}
			if(!request.containParameterKey("skipBuildInternal")){
				this.setTypeName(list);
			}
			// One group is returned even when the list is empty, so a client always finds the bpm
			// key.
			List<Favorites> resultFavorites = new ArrayList<Favorites>();
			Favorites bpmFavorites = new Favorites();
			bpmFavorites.setKey("bpm");
			bpmFavorites.setUrl("favorites");
			bpmFavorites.setData(list);
			resultFavorites.add(bpmFavorites);
			result.setData(resultFavorites);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
	// GET form that delegates to favoritedNew with APIRequest(1, 20).
	@Override
	@ApiOperation(value = "流程收藏列表", notes = "流程收藏列表(get请求方式)")
	public APIResult<List<Favorites>> favoritedNew2() {
		return this.favoritedNew(new APIRequest(1, 20));
	}
	
	// Counts instances requested by the current user through queryRequestCount, using the
	// request's filter.
	@ApiOperation(value = "我的请求列表统计", notes = "我的请求列表统计")
	public APIResult<Integer> myRequestCount(@ApiParam(name="request", value="传入查询请求json字符串", required=true) @RequestBody(required=true) APIRequest request) {
		APIResult<Integer> result = new APIResult<Integer>();
		try {
			QueryFilter queryFilter = getQueryFilter(request);
			String userId = ContextUtil.getCurrentUserId();
			Integer count = this.bpmInstRepository.queryRequestCount(userId, queryFilter);
			result.setData(count);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Paged list of the current user's requests. BpmInstBuilder.build is applied to the list
	// unless skipBuildInternal is present.
	@ApiOperation(value = "我的请求列表", notes = "我的请求列表")
	public APIResult<APIPageList<BpmInstPo>> myRequest(@ApiParam(name="request", value="传入查询请求json字符串", required=true) @RequestBody(required=true) APIRequest request) {
		APIResult<APIPageList<BpmInstPo>> result = new APIResult<APIPageList<BpmInstPo>>();
		try {
			QueryFilter queryFilter = getQueryFilter(request);
			String userId = ContextUtil.getCurrentUserId();
			List<BpmInstPo> list = this.bpmInstRepository.queryRequest(userId, queryFilter);
			if(!request.containParameterKey("skipBuildInternal")){
				BpmInstBuilder.build(list);
			}
			APIPageList<BpmInstPo> apiPageList = getAPIPageList(list);
			result.setData(apiPageList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
	// Parameterless form of myRequest using APIRequest(1, 20); failure or missing data yields an
	// empty list.
	@ApiOperation(value = "我的请求列表", notes = "我的请求列表")
	public APIResult<List<BpmInstPo>> myRequest2() {
		APIResult<List<BpmInstPo>> result = new APIResult<List<BpmInstPo>>();
		APIResult<APIPageList<BpmInstPo>> page = this.myRequest(new APIRequest(1, 20));
		if(page.isSuccess() && BeanUtils.isNotEmpty(page.getData())){
			result.setData(page.getData().getDataResult());
		}else{
			result.setData(new ArrayList<>());
		}
		return result;
	}
	
	// Paged completed instances for the current user; unlike myRequest, no build step is applied
	// to the list.
	@ApiOperation(value = "我的办结列表", notes = "我的办结列表")
	public APIResult<APIPageList<BpmInstPo>> myCompleted(@ApiParam(name="request", value="传入查询请求json字符串", required=true) @RequestBody(required=true) APIRequest request) {
		APIResult<APIPageList<BpmInstPo>> result = new APIResult<APIPageList<BpmInstPo>>();
		try {
			QueryFilter queryFilter = getQueryFilter(request);
			String userId = ContextUtil.getCurrentUserId();
			List<BpmInstPo> list = this.bpmInstRepository.queryCompleted(userId, queryFilter);
			APIPageList<BpmInstPo> apiPageList = getAPIPageList(list);
			result.setData(apiPageList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}

	// Counts the current user's drafts with queryDraftsCount; the dashboard's draft tile reads
	// this value.
	@ApiOperation(value = "我的草稿列表统计", notes = "我的草稿列表统计")
	public APIResult<Integer> myDraftCount(@ApiParam(name="request", value="传入查询请求json字符串", required=true) @RequestBody(required=true) APIRequest request) {
		APIResult<Integer> result = new APIResult<Integer>();
		try {
			QueryFilter queryFilter = getQueryFilter(request);
			String userId = ContextUtil.getCurrentUserId();
			Integer count = this.bpmInstRepository.queryDraftsCount(userId, queryFilter);
			result.setData(count);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
	// Paged draft list for the current user, filtered by the request and returned without a build
	// step.
	@ApiOperation(value = "我的草稿列表", notes = "我的草稿列表")
	public APIResult<APIPageList<BpmInstPo>> myDraft(@ApiParam(name="request", value="传入查询请求json字符串", required=true) @RequestBody(required=true) APIRequest request) {
		APIResult<APIPageList<BpmInstPo>> result = new APIResult<APIPageList<BpmInstPo>>();
		try {
			QueryFilter queryFilter = getQueryFilter(request);
			String userId = ContextUtil.getCurrentUserId();
			List<BpmInstPo> list = this.bpmInstRepository.queryDrafts(userId, queryFilter);
			APIPageList<BpmInstPo> apiPageList = getAPIPageList(list);
			result.setData(apiPageList);
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
	// Counts revocations by loading the whole list and taking its size; a null list counts as 0.
	@ApiOperation(value = "我的撤销列表统计", notes = "我的撤销列表统计")
	public APIResult<Integer> myRevokeCount(@ApiParam(name="request", value="传入查询请求json字符串", required=true) @RequestBody(required=true) APIRequest request) {
		APIResult<Integer> result = new APIResult<Integer>();
		try {
			QueryFilter queryFilter = getQueryFilter(request);
			String userId = ContextUtil.getCurrentUserId();
			// The skip flag is set only for this query and cleared in finally, so an exception
			// cannot leave it set for later calls on the repository.
			bpmInstRepository.setSkipInternal();
			List<BpmInstPo> list = this.bpmInstRepository.queryRevoke(userId, queryFilter);
			result.setData(list==null?0:list.size());
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		} finally {
			bpmInstRepository.removeSkipInternal();
		}
		return result;
	}
	
	// Deletes the drafts with the given ids through a new BpmInst domain object. The success
	// message is set only if deleteByIds returns without throwing.
	@ApiOperation(value = "删除草稿", notes = "删除草稿", extensions = @Extension(properties = 
	   @ExtensionProperty(name = "submitCtrl", value = "Y")))
	public APIResult<Void> removeDraft(@ApiParam(name = "ids", value = "流程草稿id数组", required = true)  @RequestParam(name = "ids", required = true) String[] ids) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			BpmInst bpmInst = bpmInstRepository.newInstance();
			bpmInst.deleteByIds(ids);
			result.setMessage("删除流程草稿成功");
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
		}
		return result;
	}
	
	// Six-tile dashboard in this order: new process, handled, completed, my request, my completed,
	// my draft. It uses the same queuing and start-up steps as findDashboard.
	@ApiOperation(value = "流程仪表盘(新)", notes = "流程仪表盘(新)")
	public APIResult<List<Infobox>> findDashboardBpmn() {
		APIResult<List<Infobox>> result = new APIResult<List<Infobox>>();
		String localId = UniqueIdUtil.getId();
		String step = "stop watch find dashboard bpmn";

		try {
			String multiTaskType = AppUtil.getProperty("bpm.dashboard.multi-task", "");
			int timeout = AppUtil.getProperty("bpm.dashboard.jd-async-tool-timeout", Integer.class, 3000);

			// A distinct name keeps these task names apart from the other dashboards, for example
			// Dashboard-bpmn.newProcess.
			String name = "Dashboard-bpmn";
			MultiTaskExecutor executor = new MultiTaskExecutor(name);
			List<WorkerWrapper> workerWrappers = new ArrayList<WorkerWrapper>();
			List<Infobox> list = new ArrayList<Infobox>();
			result.setData(list);

			// 获取新建流程
			StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "new process count");
			try {
				Infobox infobox = new Infobox();
				newProcess(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 获取已办事宜
			StopWatchUtil.stopAndStartNewLocal(localId, step, "handled count");
			try {
				Infobox infobox = new Infobox();
				handled(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 获取办结事宜
			StopWatchUtil.stopAndStartNewLocal(localId, step, "completed count");
			try {
				Infobox infobox = new Infobox();
				completed(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 获取我的请求
			StopWatchUtil.stopAndStartNewLocal(localId, step, "my request count");
			try {
				Infobox infobox = new Infobox();
				myRequest(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 获取我的办结
			StopWatchUtil.stopAndStartNewLocal(localId, step, "my completed count");
			try {
				Infobox infobox = new Infobox();
				myCompleted(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 获取我的草稿
			StopWatchUtil.stopAndStartNewLocal(localId, step, "my draft count");
			try {
				Infobox infobox = new Infobox();
				myDraft(multiTaskType, name, executor, workerWrappers, list, infobox);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// Begin Working
			if ("executor".equalsIgnoreCase(multiTaskType)) {
				executor.start();
				executor.waitForTasks();

				// 销毁
				executor = null;
			} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
				Async.beginWork(timeout, workerWrappers.toArray(new WorkerWrapper[0]));
			}
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
			return result;
		} finally {
			StopWatchUtil.stopAndPrintLocal(localId, step);
		}

		return result;
	}

	// Eight pending tiles, one per type: employee, org, orgManager, shift, role, position, group,
	// assignee. Each tile is built already filled in and handed to pendingCount with its type.
	@ApiOperation(value = "流程仪表盘(待办)", notes = "流程仪表盘(待办)")
	public APIResult<List<Infobox>> findDashboardPending() {
		APIResult<List<Infobox>> result = new APIResult<List<Infobox>>();
		String localId = UniqueIdUtil.getId();
		String step = "stop watch find dashboard-pending";

		try {
			String multiTaskType = AppUtil.getProperty("bpm.dashboard.multi-task", "");
			int timeout = AppUtil.getProperty("bpm.dashboard.jd-async-tool-timeout", Integer.class, 3000);

			String name = "Dashboard-pending";
			MultiTaskExecutor executor = new MultiTaskExecutor(name);
			List<WorkerWrapper> workerWrappers = new ArrayList<WorkerWrapper>();
			List<Infobox> list = new ArrayList<Infobox>();
			result.setData(list);

			// 按用户待办事宜
			StopWatchUtil.initAndStartLocal(localId, Level.DEBUG, step, "user type count");
			try {
				// Starts with "-1" like every other tile, so an unfetched count shows as -1.
				Infobox infobox = new Infobox("ibps-icon-file-o", "orange2", "所属用户待办事宜", "pendingItems", "pendingItems",
						"-1");
				pendingCount(multiTaskType, name, executor, workerWrappers, list, infobox, "employee");
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 按组织待办事宜
			StopWatchUtil.stopAndStartNewLocal(localId, step, "org type count");
			try {
				Infobox infobox = new Infobox("ibps-icon-file-o", "light-brown", "所属组织待办事宜", "pendingItems",
						"pendingItems", "-1");
				pendingCount(multiTaskType, name, executor, workerWrappers, list, infobox, "org");
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 按组织负责人待办事宜
			StopWatchUtil.stopAndStartNewLocal(localId, step, "orgManager type count");
			try {
				Infobox infobox = new Infobox("ibps-icon-file-o", "yellow-crusta", "所属组织负责人待办事宜", "pendingItems",
						"pendingItems", "-1");
				pendingCount(multiTaskType, name, executor, workerWrappers, list, infobox, "orgManager");
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 按转办待办事宜
			StopWatchUtil.stopAndStartNewLocal(localId, step, "shift type count");
			try {
				// Shift and assignee tiles get their own urls, pendingShift and pendingAssignee,
				// while the other six tiles share pendingItems.
				Infobox infobox = new Infobox("ibps-icon-file-o", "blue-madison", "转办事宜", "pendingShift", "pendingShift",
						"-1");
				pendingCount(multiTaskType, name, executor, workerWrappers, list, infobox, "shift");
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 按角色待办事宜
			StopWatchUtil.stopAndStartNewLocal(localId, step, "role type count");
			try {
				Infobox infobox = new Infobox("ibps-icon-file-o", "orange", "所属角色待办事宜", "pendingItems", "pendingItems",
						"-1");
				pendingCount(multiTaskType, name, executor, workerWrappers, list, infobox, "role");
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 按岗位待办事宜
			StopWatchUtil.stopAndStartNewLocal(localId, step, "position type count");
			try {
				Infobox infobox = new Infobox("ibps-icon-file-o", "green-meadow", "所属岗位待办事宜", "pendingItems",
						"pendingItems", "-1");
				pendingCount(multiTaskType, name, executor, workerWrappers, list, infobox, "position");
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 按用户组待办事宜
			StopWatchUtil.stopAndStartNewLocal(localId, step, "group type count");
			try {
				Infobox infobox = new Infobox("ibps-icon-file-o", "green", "所属用户组待办事宜", "pendingItems", "pendingItems",
						"-1");
				pendingCount(multiTaskType, name, executor, workerWrappers, list, infobox, "group");
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// 获取代理事宜
			StopWatchUtil.stopAndStartNewLocal(localId, step, "assignee type count");
			try {
				Infobox infobox = new Infobox("ibps-icon-file-o", "blue", "代理事宜", "pendingAssignee", "pendingAssignee",
						"-1");
				pendingCount(multiTaskType, name, executor, workerWrappers, list, infobox, "assignee");
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			// Begin Working
			if ("executor".equalsIgnoreCase(multiTaskType)) {
				executor.start();
				executor.waitForTasks();

				// 销毁
				executor = null;
			} else if ("jd-async-tool".equalsIgnoreCase(multiTaskType)) {
				// All eight wrappers run under the single timeout read above.
				Async.beginWork(timeout, workerWrappers.toArray(new WorkerWrapper[0]));
			}
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_BPMN.getCode(), StateEnum.ERROR_BPMN.getText(), e);
			return result;
		} finally {
			StopWatchUtil.stopAndPrintLocal(localId, step);
		}

		return result;
	}
	
	// Writes the count for one type, so a count of 7 shows "7"; otherwise it sets the message and
	// throws BaseException.
	private void getPendingCount(Infobox infobox, String type) {
		int count = -1;
		APIResult<Integer> result = getPendingCountByType(type);
		if (result.isSuccess() && BeanUtils.isNotEmpty(result.getData())) {
			count = result.getData();
			infobox.setDataText(count + "");
		} else {
			infobox.setMessage(result.getCause());
			throw new BaseException(result.getCause());
		}
	}
	
	// Maps each type string to one IBpmReceivedService count call with an empty request. A switch
	// on a String matches exactly and case-sensitively, and a null type throws
	// NullPointerException.
	private APIResult<Integer> getPendingCountByType(String type) {
		APIRequest request = new APIRequest();
		APIResult<Integer> result = new APIResult<Integer>();
		switch (type) {
		case "employee":
			result = bpmReceivedService.pending4UserCount(request);
			break;
		case "org":
			result = bpmReceivedService.pending4OrgCount(request);
			break;
		case "orgManager":
			result = bpmReceivedService.pending4OrgManagerCount(request);
			break;
		case "role":
			result = bpmReceivedService.pending4RoleCount(request);
			break;
		case "position":
			result = bpmReceivedService.pending4PositionCount(request);
			break;
		case "group":
			result = bpmReceivedService.pending4GroupCount(request);
			break;
		case "assignee":
			result = bpmReceivedService.pending4AssigneeCount(request);
			break;
		case "shift":
			result = bpmReceivedService.pending4ShiftCount(request);
			break;
		// An unmatched type returns the fresh APIResult with no data set, so the callers' data
		// check fails and they throw.
		default:
			break;
		}
		return result;
	}
}
