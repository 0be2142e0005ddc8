/*
 * Declares the runtime entry points for business tasks and business processes, which callers reach
 * through the static create() factory. create() resolves the WorkflowService from ServiceFactory
 * and asks it for the registered TaskRuntimeService, so callers never construct an implementation
 * themselves. The task operations (complete, delete, close, transfer, participant update, assign,
 * circulate, suspend, activate and delegate) return a BatchOperateResult. Process create, update
 * and delete return a ProcessApiResult.
 */
package kd.bos.workflow.task.service;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.engine.process.CreateProcessParams;
import kd.bos.workflow.engine.process.DeleteProcessParams;
import kd.bos.workflow.engine.process.ProcessApiResult;
import kd.bos.workflow.engine.process.UpdateProcessParams;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.operation.CirculateOperationParam;
import kd.bos.workflow.engine.task.operation.CompleteOperationParam;
import kd.bos.workflow.engine.task.operation.DeleteOperationParam;
import kd.bos.workflow.engine.task.operation.SuspendOperationParam;
import kd.bos.workflow.engine.task.operation.TransferOperationParam;
import kd.bos.workflow.engine.task.operation.UpdateParticipantParam;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public interface TaskRuntimeService {

    /**
     * Performs both lookups on every call and keeps no cached instance, so the result depends on
     * what ServiceFactory and WorkflowService hand back at that moment.
     */
    static TaskRuntimeService create() {
        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        return service.getService(TaskRuntimeService.class);
    }

    public TaskInfo createBizTask(TaskEntityInfo taskEntityInfo);

    public BatchOperateResult completeBizTask(CompleteOperationParam completeOperationParam);

    public BatchOperateResult deleteBizTask(DeleteOperationParam deleteOperationParam);

    /**
     * Takes the same DeleteOperationParam type as deleteBizTask; only the operation the
     * implementation selects differs.
     */
    public BatchOperateResult closeBizTask(DeleteOperationParam deleteOperationParam);

    public BatchOperateResult transferBizTask(TransferOperationParam transferOperationParam);

    public BatchOperateResult updateParticipant(UpdateParticipantParam updateParticipantParam);

    /**
     * Takes both an existing task entity and new task info, whereas createBizTask takes only the
     * info.
     */
    public BatchOperateResult assignBizTask(TaskEntity taskEntity, TaskEntityInfo taskEntityInfo);

    public BatchOperateResult circulateBizTask(CirculateOperationParam circulateOperationParam);

    public BatchOperateResult suspendBizTask(SuspendOperationParam suspendOperationParam);

    /**
     * Shares SuspendOperationParam with suspendBizTask; the shown implementation sets the suspend
     * flag on the given object itself, so callers need not set it.
     */
    public BatchOperateResult activateBizTask(SuspendOperationParam suspendOperationParam);

    public BatchOperateResult delegateBizTask(TaskEntity taskEntity, List<Long> userIds);

    void hideTaskCmd(List<Long> taskIds);

    /**
     * 任务补偿
     *
     * @param deadLetterJobId
     */
    public void activeSuspendTaskById(Long deadLetterJobId);

    /**
     * 业务创建流程
     *
     * @param createProcessParams
     * @return ProcessApiResult
     */
    public ProcessApiResult createBizProcess(CreateProcessParams createProcessParams);

    /**
     * 业务更新流程
     *
     * @param updateProcessParams
     * @return ProcessApiResult
     */
    public ProcessApiResult updateBizProcess(UpdateProcessParams updateProcessParams);

    /**
     * 业务删除流程
     *
     * @param deleteProcessParams
     * @return ProcessApiResult
     */
    public ProcessApiResult deleteBizProcess(DeleteProcessParams deleteProcessParams);
}
