/*
 * Carries what process-start and task-handling commands share: the instance and the acting user,
 * the business data, and two variable maps. Both maps start empty rather than null.
 * BpmnEventListener reads transitVars entries such as bpm_node_users_ and preNodeId_.
 * BpmAsyncRunner copies the request attributes, MDC and curUser onto its worker thread.
 */
package com.lc.ibps.bpmn.cmd;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.context.request.ServletRequestAttributes;

import com.lc.ibps.bpmn.api.cmd.ActionCmd;

import lombok.Getter;
import lombok.Setter;

/**
 * 启动与处理任务共有的命令内容。dataMode 为业务数据的保存方式（table、instance、pair、pk），busData 为业务数据 JSON。
 */
@Getter
@Setter
public abstract class AbstractActionCmd implements ActionCmd {

	private String instId;
	private String businessKey;
	private String actionName;
	private String destination;
	private String jumpType;
	private String nodeUsers;
	private String dataMode;
	private String busData;
	private String optIp;
	private String curUser;
	private String curUserName;
	private String tenantId;
	private int version;
	private Map<String, Object> variables = new HashMap<String, Object>();
	private Map<String, Object> transitVars = new HashMap<String, Object>();
	/** 异步执行时带到执行线程的请求与日志上下文 */
	private ServletRequestAttributes servletRequestAttributes;
	private Map<String, String> MDC;

	public void addTransitVars(String key, Object value) {
		transitVars.put(key, value);
	}
}
