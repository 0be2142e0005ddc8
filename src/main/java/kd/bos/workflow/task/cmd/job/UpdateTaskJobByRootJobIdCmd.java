/*
 * Looks up the channel to-do log that belongs to a root job and, if one exists, passes the log and
 * the executed job to TaskJobUtils.updateTaskJob to record the result. All persistence goes
 * through the task-job manager that InsertTaskJobCmd resolves.
 */
package kd.bos.workflow.task.cmd.job;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.task.entity.TaskJobEntity;
import kd.bos.workflow.task.entity.TaskJobEntityManager;
import kd.bos.workflow.task.utils.TaskJobUtils;

/**
 * 记录根作业一次执行的结果；根作业没有渠道待办日志时不做任何事。
 */
public class UpdateTaskJobByRootJobIdCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;

    private final Long rootJobId;
    private final Entity jobEntity;

    public UpdateTaskJobByRootJobIdCmd(Long rootJobId, Entity jobEntity) {
        this.rootJobId = rootJobId;
        this.jobEntity = jobEntity;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        TaskJobEntityManager taskJobEntityManager = InsertTaskJobCmd.getTaskJobEntityManager(commandContext);
        TaskJobEntity taskJobEntity = taskJobEntityManager.getTaskJobByRootJobId(rootJobId);
        if (taskJobEntity != null) {
            // jobEntity must really be a JobEntity; any other Entity fails this cast with
            // ClassCastException.
            TaskJobUtils.updateTaskJob(commandContext, taskJobEntityManager, taskJobEntity, (JobEntity) jobEntity);
        }
        return null;
    }
}
