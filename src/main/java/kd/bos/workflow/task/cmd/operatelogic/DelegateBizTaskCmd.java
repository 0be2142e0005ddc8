/*
 * Delegates one task to a list of users and always returns a BatchOperateResult that holds exactly
 * one OperateResult. A null task, or one not found in storage, throws an exception. A model that
 * forbids delegation, or an invalid user list, is reported as a failed result instead. On success,
 * each user becomes a participant, gets a handle log with the current request user as operator,
 * and the task's to-do is then created.
 */
package kd.bos.workflow.task.cmd.operatelogic;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.OperateResult;
import kd.bos.workflow.task.cache.TaskModelCacheHelper;
import kd.bos.workflow.task.exception.TaskErrorCode;

/**
 * 委托公共待办命令：被委托人代任务参与人处理任务（成为参与人并收到待办）；任务模型须允许委托。
 */
public class DelegateBizTaskCmd implements Command<BatchOperateResult> {

    private static final String DELEGATE = "delegate";

    private final TaskEntity taskEntity;
    private final List<Long> userIds;

    public DelegateBizTaskCmd(TaskEntity taskEntity, List<Long> userIds) {
        this.taskEntity = taskEntity;
        this.userIds = userIds;
    }

    @Override
    public BatchOperateResult execute(CommandContext commandContext) {
        // For a null task the error carries an empty id, because getId cannot be called.
        if (taskEntity == null || commandContext.getTaskEntityManager().findById(taskEntity.getId()) == null) {
            throw new KDException(TaskErrorCode.verifyNotPassError(), DELEGATE, taskEntity == null ? "" : taskEntity.getId(),
                "tasks is not exist");
        }
        BatchOperateResult result = new BatchOperateResult();
        // An empty msg means success; the checks run in order, so only the first failing check
        // sets the message.
        String msg = "";
        if (!TaskModelCacheHelper.getTaskModelDefinitionCacheEntry(taskEntity.getTaskDefinitionKey()).getBizTask().isAllowDelegate()) {
            msg = String.format(ResManager.loadKDString("任务模型[%s]不允许委托。", "DelegateBizTaskCmd_0", "bos-wf-task"),
                taskEntity.getTaskDefinitionKey());
        } else if (!TransferBizTaskCmd.usersExist(userIds)) {
            // usersExist needs a non-empty list with no null in which every distinct id exists in
            // bos_user.
            msg = String.format(ResManager.loadKDString("用户ID%s为空或者不存在。", "TransferBizTaskCmd_2", "bos-wf-task"), userIds);
        } else {
            taskEntity.addUserIdentityLinks(userIds, "participant");
            for (Long userId : userIds) {
                // The operator comes from RequestContext, not from a parameter.
                commandContext.getTaskHandleLogEntityManager().add(taskEntity.getId(), DELEGATE,
                    RequestContext.get().getCurrUserId(), userId, null);
            }
            // createToDo runs once, after all participant links and logs are in place.
            commandContext.getMessageService().createToDo(taskEntity.getId());
        }
        // Counts are 1/0 on success and 0/1 on failure, matching the single result added below.
        boolean success = msg.isEmpty();
        result.setSucessCount(success ? 1 : 0);
        result.setFailedCount(success ? 0 : 1);
        result.getOperateResults().add(new OperateResult(DELEGATE, success ? "success" : "failed", msg, taskEntity.getId(),
            taskEntity.getBillNo()));
        return result;
    }
}
