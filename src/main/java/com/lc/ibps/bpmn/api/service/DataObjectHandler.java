package com.lc.ibps.bpmn.api.service;

/**
 * 流程业务数据的处理者（由业务数据服务实现）。
 */
public interface DataObjectHandler {
}
