/*
 * Changes the participants of tasks in two modes that share one flow. Transfer takes the
 * operator's participation and gives it to one user. Update participants replaces all current
 * participants with a given list. Both modes run through the batch flow inherited from
 * DeleteTaskCmd and are logged as the TRANSFER operation. For each task, handleTasks checks the
 * input, removes the links and to-dos of leaving users, adds the new users, writes handle logs,
 * and re-creates the to-do when any old one was ended. usersExist is also used by the circulate
 * and delegate commands.
 */
package kd.bos.workflow.task.cmd.operatelogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.taskmodel.DeleteTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.taskmodel.ResultInfo;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.MessageService;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskOperateResult;
import kd.bos.workflow.engine.task.operation.TaskOperationInfo;
import kd.bos.workflow.engine.task.operation.TaskOperationParam;
import kd.bos.workflow.engine.task.operation.TransferOperationParam;
import kd.bos.workflow.engine.task.operation.UpdateParticipantParam;
import kd.bos.workflow.task.cache.TaskModelCacheHelper;
import kd.bos.workflow.task.cmd.ITaskOperationPlugin;
import kd.bos.workflow.task.enumeration.TaskOperation;
import kd.bos.workflow.task.exception.TaskErrorCode;
import kd.bos.workflow.task.listeners.BizTaskListenerExecuteHelper;

/**
 * 转交公共待办命令：转交（TransferOperationParam）把操作人的任务交给目标用户，任务模型须允许转交；
 * 更新参与人（UpdateParticipantParam）以给定用户替换任务的参与人。
 */
public class TransferBizTaskCmd extends DeleteTaskCmd implements ITaskOperationPlugin {

    /**
     * This is the identity-link type that is read, deleted and added for participants.
     */
    private static final String PARTICIPANT = "participant";

    /**
     * The parameter is kept because handleTasks branches on its concrete type.
     */
    private TaskOperationParam taskOperationParam;

    private void init(TaskOperationParam taskOperationParam) {
        this.taskOperationParam = taskOperationParam;
        this.taskIds = taskOperationParam.getTaskIds();
        this.userId = taskOperationParam.getOperaterId();
        // Both modes record the TRANSFER operation.
        this.taskOperation = TaskOperation.TRANSFER.getValue();
    }

    @Override
    public TaskOperateResult executeTaskOperation(TaskOperationInfo taskOperationInfo) {
        // Only these two parameter types are accepted; any other type throws parseTaskModelError.
        if (!(taskOperationInfo instanceof TransferOperationParam) && !(taskOperationInfo instanceof UpdateParticipantParam)) {
            throw new KDException(TaskErrorCode.parseTaskModelError());
        }
        // Both accepted types are handled through their shared TaskOperationParam type.
        init((TaskOperationParam) taskOperationInfo);
        transferBizTask(Context.getCommandContext());
        return batchOperateResult;
    }

    private void transferBizTask(CommandContext commandContext) {
        ResultInfo resultInfo = verifyTaskEntity(commandContext);
        if (!resultInfo.isSuccess()) {
            // If any task fails verification, the whole batch throws before any participant
            // changes.
            throw new KDException(TaskErrorCode.verifyNotPassError(),
                taskOperation, WfUtils.listToString(taskIds, ","), resultInfo.getDescription());
        }
        handleTaskEntities(commandContext);
    }

    /**
     * True only for a non-empty list without null in which every distinct id exists in bos_user.
     * Example: [5, 5, 9] has 2 distinct ids and passes if the query returns 2 rows; [5, 99] fails
     * if 99 is missing, because 1 row does not equal 2.
     */
    static boolean usersExist(List<Long> userIds) {
        return WfUtils.isNotEmptyForCollection(userIds) && !userIds.contains(null) && QueryServiceHelper.query("bos_user", "id",
            new QFilter[] {new QFilter("id", "in", userIds)}).size() == new HashSet<>(userIds).size();
    }

    @Override
    protected ResultInfo handleTasks(CommandContext commandContext, TaskInfo taskInfo) {
        TaskEntity taskEntity = (TaskEntity) taskInfo;
        List<Long> participants = new ArrayList<>();
        // The current participant ids are collected first; transfer checks them, and update uses
        // them as the leaving list.
        for (DynamicObject link : taskEntity.getIdentityLinks()) {
            if (PARTICIPANT.equals(link.getString("type"))) {
                participants.add(link.getLong("userid"));
            }
        }
        List<Long> newUserIds;
        String note;
        if (taskOperationParam instanceof TransferOperationParam) {
            TransferOperationParam transferParam = (TransferOperationParam) taskOperationParam;
            // Only transfer checks the model flag and the operator's membership; update
            // participants skips both.
            if (!TaskModelCacheHelper.getTaskModelDefinitionCacheEntry(taskEntity.getTaskDefinitionKey()).getBizTask().isAllowTransfer()) {
                return new ResultInfo(false, String.format(ResManager.loadKDString("任务模型[%s]不允许转交。",
                    "TransferBizTaskCmd_0", "bos-wf-task"), taskEntity.getTaskDefinitionKey()));
            }
            if (!participants.contains(userId)) {
                return new ResultInfo(false, String.format(ResManager.loadKDString("操作人[%s]不是任务的参与人。",
                    "TransferBizTaskCmd_1", "bos-wf-task"), userId));
            }
            // Transfer always has exactly one target user, and the operator's opinion becomes the
            // log note.
            newUserIds = Collections.singletonList(transferParam.getTransferUserId());
            note = transferParam.getOpinion();
        } else {
            newUserIds = ((UpdateParticipantParam) taskOperationParam).getUserIds();
            // Update participants logs the fixed note "updateParticipant".
            note = "updateParticipant";
        }
        // The target users are checked after the branch, so both modes fail for an empty,
        // null-containing or unknown user list.
        if (!usersExist(newUserIds)) {
            return new ResultInfo(false, String.format(ResManager.loadKDString("用户ID%s为空或者不存在。",
                "TransferBizTaskCmd_2", "bos-wf-task"), newUserIds));
        }
        executeBeforeHandleTaskListeners(taskEntity, variables);
        // Transfer removes only the operator; update participants removes every current
        // participant.
        List<Long> leaving = taskOperationParam instanceof TransferOperationParam ? Collections.singletonList(userId) : participants;
        MessageService messageService = commandContext.getMessageService();
        int endedToDos = 0;
        for (Long leavingUserId : leaving) {
            // Users who are also targets keep their link and to-do. Example: updating participants
            // [1, 2] to [2, 3] removes 1, keeps 2 and adds 3.
            if (!newUserIds.contains(leavingUserId)) {
                taskEntity.deleteUserIdentityLinks(leavingUserId, PARTICIPANT);
                // The counts returned by dealToDo are summed to decide whether a new to-do is
                // needed.
                endedToDos += messageService.dealToDo(taskEntity.getId(), leavingUserId, taskOperation);
            }
        }
        taskEntity.addUserIdentityLinks(newUserIds, PARTICIPANT);
        for (Long newUserId : newUserIds) {
            // One handle log is written per target user, with the operator as the acting user.
            commandContext.getTaskHandleLogEntityManager().add(taskEntity.getId(), taskOperation, userId, newUserId, note);
        }
        // A new to-do is created only when at least one leaving user's to-do was ended.
        if (endedToDos > 0) {
            messageService.createToDo(taskEntity.getId());
        }
        dispatchTaskListener(taskEntity);
        addOperationLog(commandContext, taskEntity);
        return new ResultInfo(true);
    }

    @Override
    protected void executeBeforeHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {
        // The listener hooks pass TRANSFER in both modes.
        BizTaskListenerExecuteHelper.create().executeBeforeHandleBizTaskListener(taskEntity,
            TaskOperation.TRANSFER.getValue(), variables);
    }

    @Override
    protected void executeHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {
        BizTaskListenerExecuteHelper.create().executeHandleBizTaskListener(taskEntity,
            TaskOperation.TRANSFER.getValue(), variables);
    }

    @Override
    protected void executeAfterHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {
        BizTaskListenerExecuteHelper.create().executeAfterHandleBizTaskListener(taskEntity,
            TaskOperation.TRANSFER.getValue(), variables);
    }
}
