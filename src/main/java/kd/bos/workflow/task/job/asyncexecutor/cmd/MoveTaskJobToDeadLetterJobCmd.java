/*
 * Moves a job whose retries ran out to the dead-letter entity. It copies every value, id included,
 * into a new dead-letter row, sets retries to 0 and records the exception message when one is
 * given. It then inserts the row, deletes the original and clears the cached execute state for the
 * job's id and business key.
 */
package kd.bos.workflow.task.job.asyncexecutor.cmd;

import java.io.Serializable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.task.cache.TaskModelCacheHelper;
import kd.bos.workflow.task.job.asyncexecutor.entity.TaskJobRecordEntity;
import kd.bos.workflow.task.job.asyncexecutor.entity.TaskJobRecordEntityManager;

/**
 * 重试用尽的任务Job记录转为死信：以同一id存入死信，从任务Job记录中删除
 */
public class MoveTaskJobToDeadLetterJobCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;
    private static Log log = LogFactory.getLog(MoveTaskJobToDeadLetterJobCmd.class);

    private TaskJobRecordEntity job;
    private WFEngineException exception;

    public MoveTaskJobToDeadLetterJobCmd(TaskJobRecordEntity job, WFEngineException exception) {
        this.job = job;
        this.exception = exception;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        TaskJobRecordEntityManager manager = commandContext.getEntityManager(TaskJobRecordEntityManager.class);
        TaskJobRecordEntity deadLetter = manager.create(TaskJobRecordEntityManager.DEADLETTER_ENTITY_NAME);
        deadLetter.getValues().putAll(job.getValues());
        // A dead letter holds 0 retries; MoveTaskDeadletterJobToExecuteJobCmd resets them to the
        // default when restoring it.
        deadLetter.setRetries(0);
        // Without an exception, the message copied over from the job is kept.
        if (exception != null) {
            deadLetter.setExceptionMessage(exception.getMessage());
        }
        manager.insert(deadLetter);
        manager.delete(job);
        TaskModelCacheHelper.removeCurrentExecuteJobState(job.getId(), job.getBusinessKey());
        log.info(String.format("taskjob[%s] 重试次数已用完，转为死信。", job.getId()));
        return null;
    }
}
