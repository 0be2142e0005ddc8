// Stand-in for the workflow engine's task-model complete command: verifyTask loads the to-do
// tasks; handleTask ends each (before-listeners, moved to wf_hitaskinst with the decision,
// handle-listeners, after-listeners) and plans the compensation of the batch; the compensation
// ends the to-dos of the handled tasks and logs the completion.
package kd.bos.workflow.engine.impl.cmd.task.taskmodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.OperateResult;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.operation.CompleteOperationParam;

public abstract class CompleteTaskCmd extends HandleTask {

    protected CompleteOperationParam completeOperationParam;
    protected Map<String, Object> variables;
    protected String decOptionNumber;
    protected String auditMessage;
    protected Long userId;
    protected List<Long> taskIds;
    protected boolean compensation;
    protected BatchOperateResult batchOperateResult = new BatchOperateResult();
    protected List<TaskEntity> taskEntities = new ArrayList<>();

    protected ResultInfo verifyTask() {
        if (WfUtils.isEmptyForCollection(taskIds) || userId == null) {
            return new ResultInfo(false, "taskIds or userId is empty");
        }
        List<Long> missing = new ArrayList<>(taskIds);
        for (TaskEntity task : new kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager()
                .findByQueryFilters(new QFilter[]{new QFilter("id", "in", taskIds)})) {
            missing.remove(task.getId());
            if ("suspended".equals(task.get("suspensionstate"))) {
                fail(task.getId(), task.getBillNo(), String.format("任务[%s]已挂起，不能处理。", task.getId()));
            } else {
                taskEntities.add(task);
            }
        }
        for (Long id : missing) {
            fail(id, "", String.format("任务[%s]可能已经被处理完成。", id));
        }
        if (taskEntities.isEmpty()) {
            return new ResultInfo(false, batchOperateResult.getOperateResults().toString());
        }
        return verifyTaskDecision();
    }

    private void fail(Long id, String billNo, String msg) {
        batchOperateResult.setFailedCount(batchOperateResult.getFailedCount() + 1);
        batchOperateResult.getOperateResults().add(new OperateResult("complete", "failed", msg, id, billNo));
    }

    public ResultInfo verifyTaskDecision() {
        return new ResultInfo(WfUtils.isNotEmpty(decOptionNumber), "decision is empty");
    }

    protected void setVariables() {
        variables.put("auditNumber", decOptionNumber);
        variables.putIfAbsent("auditMessage", auditMessage);
    }

    protected void handleTask(CommandContext commandContext) {
        TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
        for (TaskEntity task : taskEntities) {
            executeBeforeHandleTaskListeners(task, variables);
            Map<String, Object> end = new HashMap<>();
            end.put("handlestate", "handled");
            end.put("assigneeid", userId);
            end.put("auditnumber", decOptionNumber);
            end.put("auditmessage", auditMessage);
            taskHelper.moveToHistory(task, end);
            executeHandleTaskListeners(task, variables);
            if (isNeedDealWithCompositeTask()) {
                revoteCompositeTask(commandContext);
            }
            executeAfterHandleTaskListeners(task, variables);
            batchOperateResult.setSucessCount(batchOperateResult.getSucessCount() + 1);
            batchOperateResult.getOperateResults().add(new OperateResult("complete", "success", "", task.getId(), task.getBillNo()));
        }
        dealUndealCoordindateTask(commandContext, taskHelper, taskEntities);
        planBatchCompensationTaskJob(taskEntities);
        batchOperateResult.setValidateMsg(String.format("complete%s条任务，成功%s条，失败%s条。", taskIds.size(),
                batchOperateResult.getSucessCount(), batchOperateResult.getFailedCount()));
    }

    /** Ends the open to-dos of the handled tasks of taskIds with the handle parameters. */
    protected void handleCompensationTasks(CommandContext commandContext) {
        for (HistoricTaskInstanceEntity task : commandContext.getHistoricTaskInstanceEntityManager()
                .findByQueryFilters(new QFilter[]{new QFilter("id", "in", taskIds)})) {
            Map<String, Object> params = getHandleTaskParameters(task);
            logger.info("compensation of task " + task.getId() + ": " + params);
            commandContext.getMessageService().dealToDo(task.getId(), null, "complete");
        }
    }

    protected void triggerTaskComplateEvent(CommandContext commandContext) {
        WfUtils.addOpLog("wf_hitaskinst", "complete", "completeTask", WfUtils.listToString(taskIds, ","));
    }

    protected void revoteCompositeTask(CommandContext commandContext) {
    }

    protected boolean isNeedDealWithCompositeTask() {
        return false;
    }

    protected void planBatchCompensationTaskJob(List<TaskEntity> tasks) {
    }

    protected void dealUndealCoordindateTask(CommandContext commandContext, TaskHelper taskHelper, List<TaskEntity> tasks) {
    }

    protected Map<String, Object> getHandleTaskParameters(TaskInfo info) {
        return variables;
    }
}
