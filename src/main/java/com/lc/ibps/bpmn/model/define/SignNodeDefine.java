package com.lc.ibps.bpmn.model.define;

/**
 * 会签节点：多实例的用户任务。
 */
public class SignNodeDefine extends DefaultBpmNodeDefine {
}
