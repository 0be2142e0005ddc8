// Stand-in for the workflow engine's task-model delete command, the template of batch operations
// on to-do tasks: verifyTaskEntity loads them (verifyTaskEntityExist), handleTaskEntities runs
// handleTasks on each (before-listeners, delete, handle- and after-listeners, operation log) and
// counts, triggerEvent ends the to-dos of the handled tasks.
package kd.bos.workflow.engine.impl.cmd.task.taskmodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.OperateResult;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.operation.DeleteOperationParam;

public abstract class DeleteTaskCmd extends HandleTask {

    protected DeleteOperationParam deleteOperationParam;
    protected List<Long> taskIds;
    protected Long userId;
    protected String taskOperation;
    protected BatchOperateResult batchOperateResult = new BatchOperateResult();
    protected List<TaskEntity> taskEntities = new ArrayList<>();
    protected Map<String, Object> variables = new HashMap<>();

    protected ResultInfo verifyTaskEntity(CommandContext commandContext) {
        if (WfUtils.isEmptyForCollection(taskIds)) {
            return new ResultInfo(false, "taskIds is empty");
        }
        verifyTaskEntityExist(commandContext);
        return new ResultInfo(true);
    }

    public void verifyTaskEntityExist(CommandContext commandContext) {
        taskEntities = commandContext.getTaskEntityManager().findByQueryFilters(new QFilter[]{new QFilter("id", "in", taskIds)});
        List<Long> missing = new ArrayList<>(taskIds);
        for (TaskEntity task : taskEntities) {
            missing.remove(task.getId());
        }
        for (Long id : missing) {
            addResult(false, String.format("任务[%s]可能已经被处理完成。", id), id, "");
        }
    }

    protected void addResult(boolean success, String msg, Long taskId, String billNo) {
        if (success) {
            batchOperateResult.setSucessCount(batchOperateResult.getSucessCount() + 1);
        } else {
            batchOperateResult.setFailedCount(batchOperateResult.getFailedCount() + 1);
        }
        batchOperateResult.getOperateResults().add(new OperateResult(taskOperation, success ? "success" : "failed", msg, taskId, billNo));
    }

    public void handleTaskEntities(CommandContext commandContext) {
        for (TaskEntity task : taskEntities) {
            ResultInfo result = handleTasks(commandContext, task);
            addResult(result.isSuccess(), result.isSuccess() ? "" : result.getDescription(), task.getId(), task.getBillNo());
        }
        batchOperateResult.setValidateMsg(String.format("%1$s%2$s条任务，成功%3$s条，失败%4$s条。", taskOperation,
                taskIds == null ? 0 : taskIds.size(), batchOperateResult.getSucessCount(), batchOperateResult.getFailedCount()));
    }

    protected ResultInfo handleTasks(CommandContext commandContext, TaskInfo taskInfo) {
        TaskEntity task = (TaskEntity) taskInfo;
        executeBeforeHandleTaskListeners(task, variables);
        commandContext.getProcessEngineConfiguration().getTaskHelper().deleteTaskEntity(task, "deleteTaskApi", true, false);
        dispatchTaskListener(task);
        addOperationLog(commandContext, task);
        return new ResultInfo(true);
    }

    /** Runs the handle and after-handle listeners of a to-do task; a handled task has none. */
    protected void dispatchTaskListener(TaskInfo taskInfo) {
        if (taskInfo instanceof TaskEntity) {
            executeHandleTaskListeners((TaskEntity) taskInfo, variables);
            executeAfterHandleTaskListeners((TaskEntity) taskInfo, variables);
        }
    }

    protected void addOperationLog(CommandContext commandContext, TaskInfo taskInfo) {
        WfUtils.addOpLog("wf_task", taskOperation, taskOperation, taskInfo.getId());
    }

    /** Ends the open to-dos of the tasks handled successfully, in the state named by the operation. */
    protected void triggerEvent(CommandContext commandContext) {
        for (OperateResult result : batchOperateResult.getOperateResults()) {
            if ("success".equals(result.getOperateStatus())) {
                commandContext.getMessageService().dealToDo(result.getTaskId(), null, taskOperation);
            }
        }
    }
}
