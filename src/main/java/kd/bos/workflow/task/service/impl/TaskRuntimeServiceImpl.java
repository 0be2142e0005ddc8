/*
 * Carries out business task and process operations by wrapping each request in a command and
 * running it through the commandExecutor inherited from ServiceImpl. Every task operation from
 * create through delegate sets the thread-local ThreadTruck entry "separateStorageKey" to
 * "taskModle" for the length of its command. Afterwards it puts back the caller's earlier value,
 * or leaves the entry absent if there was none. Most of these go through one TaskOperationCmd
 * selected by a TaskOperation constant, while delegation has its own command. Hiding, dead-letter
 * reactivation and the process methods leave the storage key as the caller set it.
 */
package kd.bos.workflow.task.service.impl;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadTruck;
import kd.bos.workflow.engine.impl.ServiceImpl;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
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
import kd.bos.workflow.task.cmd.operatelogic.DelegateBizTaskCmd;
import kd.bos.workflow.task.cmd.operatelogic.TaskOperationCmd;
import kd.bos.workflow.task.cmd.process.CreateBizProcessCmd;
import kd.bos.workflow.task.cmd.process.DeleteBizProcessCmd;
import kd.bos.workflow.task.cmd.process.UpdateBizProcessCmd;
import kd.bos.workflow.task.cmd.task.HideTaskCmd;
import kd.bos.workflow.task.enumeration.TaskOperation;
import kd.bos.workflow.task.job.asyncexecutor.cmd.MoveTaskDeadletterJobToExecuteJobCmd;
import kd.bos.workflow.task.service.TaskRuntimeService;

public class TaskRuntimeServiceImpl extends ServiceImpl implements TaskRuntimeService {

    private static Log logger = LogFactory.getLog(TaskRuntimeServiceImpl.class);

    /**
     * The engine configuration goes to ServiceImpl, which supplies the commandExecutor that every
     * method here uses.
     */
    public TaskRuntimeServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public TaskInfo createBizTask(TaskEntityInfo taskEntityInfo) {
        // The caller's value is read before anything is written so that finally can put it back;
        // reading it after the put would only return "taskModle" and lose the original.
        Object orgSeparateStorageKey = ThreadTruck.get("separateStorageKey");
        try {
            // The put sits inside try, so the finally block restores the key whether the command
            // returns or throws.
            ThreadTruck.put("separateStorageKey", "taskModle");
            return commandExecutor.execute(new TaskOperationCmd(TaskOperation.CREATE, taskEntityInfo));
        } finally {
            // Removing first matters when there was no earlier value, because the entry is then
            // left absent rather than still holding "taskModle". For example, with no key before
            // the call, the key is "taskModle" during the command and absent afterwards; with "X"
            // before, it is "X" again afterwards.
            ThreadTruck.remove("separateStorageKey");
            if (orgSeparateStorageKey != null) {
                ThreadTruck.put("separateStorageKey", orgSeparateStorageKey);
            }
        }
    }

    /**
     * Uses the same save, set and restore of the storage key as createBizTask, but dispatches
     * TaskOperation.COMPLETE.
     */
    @Override
    public BatchOperateResult completeBizTask(CompleteOperationParam completeOperationParam) {
        Object orgSeparateStorageKey = ThreadTruck.get("separateStorageKey");
        try {
            ThreadTruck.put("separateStorageKey", "taskModle");
            return commandExecutor.execute(new TaskOperationCmd(TaskOperation.COMPLETE, completeOperationParam));
        } finally {
            ThreadTruck.remove("separateStorageKey");
            if (orgSeparateStorageKey != null) {
                ThreadTruck.put("separateStorageKey", orgSeparateStorageKey);
            }
        }
    }

    /**
     * Dispatches TaskOperation.DELETE under the same storage-key handling.
     */
    @Override
    public BatchOperateResult deleteBizTask(DeleteOperationParam deleteOperationParam) {
        Object orgSeparateStorageKey = ThreadTruck.get("separateStorageKey");
        try {
            ThreadTruck.put("separateStorageKey", "taskModle");
            return commandExecutor.execute(new TaskOperationCmd(TaskOperation.DELETE, deleteOperationParam));
        } finally {
            ThreadTruck.remove("separateStorageKey");
            if (orgSeparateStorageKey != null) {
                ThreadTruck.put("separateStorageKey", orgSeparateStorageKey);
            }
        }
    }

    /**
     * Takes the same DeleteOperationParam as deleteBizTask and differs only by dispatching
     * TaskOperation.CLOSE.
     */
    @Override
    public BatchOperateResult closeBizTask(DeleteOperationParam deleteOperationParam) {
        Object orgSeparateStorageKey = ThreadTruck.get("separateStorageKey");
        try {
            ThreadTruck.put("separateStorageKey", "taskModle");
            return commandExecutor.execute(new TaskOperationCmd(TaskOperation.CLOSE, deleteOperationParam));
        } finally {
            ThreadTruck.remove("separateStorageKey");
            if (orgSeparateStorageKey != null) {
                ThreadTruck.put("separateStorageKey", orgSeparateStorageKey);
            }
        }
    }

    @Override
    public BatchOperateResult transferBizTask(TransferOperationParam transferOperationParam) {
        Object orgSeparateStorageKey = ThreadTruck.get("separateStorageKey");
        try {
            ThreadTruck.put("separateStorageKey", "taskModle");
            return commandExecutor.execute(new TaskOperationCmd(TaskOperation.TRANSFER, transferOperationParam));
        } finally {
            ThreadTruck.remove("separateStorageKey");
            if (orgSeparateStorageKey != null) {
                ThreadTruck.put("separateStorageKey", orgSeparateStorageKey);
            }
        }
    }

    /**
     * Dispatches TaskOperation.TRANSFER, the same constant transferBizTask uses, so
     * TaskOperationCmd receives an UpdateParticipantParam here where transferBizTask passes a
     * TransferOperationParam.
     */
    @Override
    public BatchOperateResult updateParticipant(UpdateParticipantParam updateParticipantParam) {
        Object orgSeparateStorageKey = ThreadTruck.get("separateStorageKey");
        try {
            ThreadTruck.put("separateStorageKey", "taskModle");
            return commandExecutor.execute(new TaskOperationCmd(TaskOperation.TRANSFER, updateParticipantParam));
        } finally {
            ThreadTruck.remove("separateStorageKey");
            if (orgSeparateStorageKey != null) {
                ThreadTruck.put("separateStorageKey", orgSeparateStorageKey);
            }
        }
    }

    @Override
    public BatchOperateResult assignBizTask(TaskEntity taskEntity, TaskEntityInfo taskEntityInfo) {
        Object orgSeparateStorageKey = ThreadTruck.get("separateStorageKey");
        try {
            ThreadTruck.put("separateStorageKey", "taskModle");
            // The info is passed before the entity, the reverse of this method's own parameter
            // order.
            return commandExecutor.execute(new TaskOperationCmd(TaskOperation.ASSIGN, taskEntityInfo, taskEntity));
        } finally {
            ThreadTruck.remove("separateStorageKey");
            if (orgSeparateStorageKey != null) {
                ThreadTruck.put("separateStorageKey", orgSeparateStorageKey);
            }
        }
    }

    @Override
    public BatchOperateResult circulateBizTask(CirculateOperationParam circulateOperationParam) {
        Object orgSeparateStorageKey = ThreadTruck.get("separateStorageKey");
        try {
            ThreadTruck.put("separateStorageKey", "taskModle");
            return commandExecutor.execute(new TaskOperationCmd(TaskOperation.CIRCULATE, circulateOperationParam));
        } finally {
            ThreadTruck.remove("separateStorageKey");
            if (orgSeparateStorageKey != null) {
                ThreadTruck.put("separateStorageKey", orgSeparateStorageKey);
            }
        }
    }

    @Override
    public BatchOperateResult suspendBizTask(SuspendOperationParam suspendOperationParam) {
        Object orgSeparateStorageKey = ThreadTruck.get("separateStorageKey");
        try {
            ThreadTruck.put("separateStorageKey", "taskModle");
            // The flag is written onto the caller's own param object before the command runs, so
            // the caller sees it set to true afterwards. A null param fails here with a
            // NullPointerException, and finally still restores the key.
            suspendOperationParam.setSuspend(true);
            return commandExecutor.execute(new TaskOperationCmd(TaskOperation.SUSPEND, suspendOperationParam));
        } finally {
            ThreadTruck.remove("separateStorageKey");
            if (orgSeparateStorageKey != null) {
                ThreadTruck.put("separateStorageKey", orgSeparateStorageKey);
            }
        }
    }

    @Override
    public BatchOperateResult activateBizTask(SuspendOperationParam suspendOperationParam) {
        Object orgSeparateStorageKey = ThreadTruck.get("separateStorageKey");
        try {
            ThreadTruck.put("separateStorageKey", "taskModle");
            // Takes the same object type as suspend, with the flag forced to false before
            // TaskOperation.ACTIVATE runs, so a param reused from a suspend call carries false
            // into the command.
            suspendOperationParam.setSuspend(false);
            return commandExecutor.execute(new TaskOperationCmd(TaskOperation.ACTIVATE, suspendOperationParam));
        } finally {
            ThreadTruck.remove("separateStorageKey");
            if (orgSeparateStorageKey != null) {
                ThreadTruck.put("separateStorageKey", orgSeparateStorageKey);
            }
        }
    }

    @Override
    public BatchOperateResult delegateBizTask(TaskEntity taskEntity, List<Long> userIds) {
        Object orgSeparateStorageKey = ThreadTruck.get("separateStorageKey");
        try {
            ThreadTruck.put("separateStorageKey", "taskModle");
            // Delegation goes through DelegateBizTaskCmd with the entity and user ids rather than
            // through TaskOperationCmd, but under the same storage key.
            return commandExecutor.execute(new DelegateBizTaskCmd(taskEntity, userIds));
        } finally {
            ThreadTruck.remove("separateStorageKey");
            if (orgSeparateStorageKey != null) {
                ThreadTruck.put("separateStorageKey", orgSeparateStorageKey);
            }
        }
    }

    @Override
    public void hideTaskCmd(List<Long> taskIds) {
        // Unlike the task operations above, this does not touch "separateStorageKey", so the
        // command runs under whatever value the caller's thread already holds.
        commandExecutor.execute(new HideTaskCmd(taskIds));
    }

    @Override
    public void activeSuspendTaskById(Long deadLetterJobId) {
        // Only the dead letter job id is passed on; the work is done by
        // MoveTaskDeadletterJobToExecuteJobCmd, again without setting the storage key.
        commandExecutor.execute(new MoveTaskDeadletterJobToExecuteJobCmd(deadLetterJobId));
    }

    @Override
    public ProcessApiResult createBizProcess(CreateProcessParams createProcessParams) {
        // The three process methods return the command's ProcessApiResult directly and, like
        // hideTaskCmd, leave the storage key unchanged.
        return this.commandExecutor.execute(new CreateBizProcessCmd(createProcessParams));
    }

    @Override
    public ProcessApiResult updateBizProcess(UpdateProcessParams updateProcessParams) {
        return this.commandExecutor.execute(new UpdateBizProcessCmd(updateProcessParams));
    }

    @Override
    public ProcessApiResult deleteBizProcess(DeleteProcessParams deleteProcessParams) {
        return this.commandExecutor.execute(new DeleteBizProcessCmd(deleteProcessParams));
    }
}
