/*
 * Builds the embedded Activiti engine on the application's DataSource and transaction manager, so
 * engine writes join the same Spring transactions as the service's own tables. It also exposes the
 * engine's repository, runtime, task, history and management services as beans for injection.
 * BpmnEventListener is registered here as the configured event listener; that is how the service's
 * tables follow engine changes.
 */
package com.lc.ibps.bpmn.core.engine;

import java.util.Collections;

import javax.sql.DataSource;

import org.activiti.engine.HistoryService;
import org.activiti.engine.ManagementService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.delegate.event.ActivitiEventListener;
import org.activiti.spring.ProcessEngineFactoryBean;
import org.activiti.spring.SpringProcessEngineConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * 内嵌的工作流引擎：与本服务共用数据源与事务，引擎自建 ACT_* 表，不启用作业与异步执行器。
 */
@Configuration
public class BpmnEngineConfig {

	@Bean
	public SpringProcessEngineConfiguration processEngineConfiguration(DataSource dataSource, PlatformTransactionManager transactionManager,
			BpmnEventListener bpmnEventListener) {
		SpringProcessEngineConfiguration configuration = new SpringProcessEngineConfiguration();
		configuration.setDataSource(dataSource);
		configuration.setTransactionManager(transactionManager);
		// "true" lets the engine create or update its ACT_* tables at startup when they are
		// missing or older.
		configuration.setDatabaseSchemaUpdate("true");
		// Neither the job executor nor the async executor is started, so jobs the engine stores
		// are not executed by this engine instance.
		configuration.setJobExecutorActivate(false);
		configuration.setAsyncExecutorEnabled(false);
		configuration.setAsyncExecutorActivate(false);
		configuration.setEventListeners(Collections.<ActivitiEventListener>singletonList(bpmnEventListener));
		return configuration;
	}

	/**
	 * The factory bean yields the ProcessEngine that the service beans below receive as their
	 * parameter.
	 */
	@Bean
	public ProcessEngineFactoryBean processEngine(SpringProcessEngineConfiguration processEngineConfiguration) {
		ProcessEngineFactoryBean factory = new ProcessEngineFactoryBean();
		factory.setProcessEngineConfiguration(processEngineConfiguration);
		return factory;
	}

	@Bean
	public RepositoryService repositoryService(ProcessEngine processEngine) {
		return processEngine.getRepositoryService();
	}

	@Bean
	public RuntimeService runtimeService(ProcessEngine processEngine) {
		return processEngine.getRuntimeService();
	}

	@Bean
	public TaskService taskService(ProcessEngine processEngine) {
		return processEngine.getTaskService();
	}

	@Bean
	public HistoryService historyService(ProcessEngine processEngine) {
		return processEngine.getHistoryService();
	}

	@Bean
	public ManagementService managementService(ProcessEngine processEngine) {
		return processEngine.getManagementService();
	}
}
