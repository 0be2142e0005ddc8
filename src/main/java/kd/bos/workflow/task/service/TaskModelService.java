/*
 * Reads task model definitions by model number. create() returns the one instance ServiceFactory
 * keeps, a TaskModelServiceImpl.
 */
package kd.bos.workflow.task.service;

import kd.bos.workflow.task.enumeration.TaskOperation;
import kd.bos.workflow.task.model.BizTask;
import kd.bos.workflow.task.model.BizTaskOperate;

/**
 * 任务模型服务：任务模型定义（wf_task_modeldef）的读取。
 */
public interface TaskModelService {

    static TaskModelService create() {
        return ServiceFactory.getService(TaskModelService.class);
    }

    /**
     * @return 模型编码对应的任务模型定义，不存在时为 null
     */
    BizTask getTaskModelDefinition(String modelNumber);

    /**
     * @return 模型为该操作指定的操作定义（主逻辑插件），未指定时为 null
     */
    BizTaskOperate getTaskModelOperateDefinition(String modelNumber, TaskOperation operation);
}
