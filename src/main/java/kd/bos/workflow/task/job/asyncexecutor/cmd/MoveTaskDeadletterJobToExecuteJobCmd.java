/*
 * Restores a dead-letter job. It copies every value, id included, into a new task job record,
 * drops the run fields and resets state, retries and exception message. It then inserts the
 * record, deletes the dead letter and sends the record to MQ. Dispatch comes last, so the consumer
 * only ever receives a job that has already been stored as a record.
 */
package kd.bos.workflow.task.job.asyncexecutor.cmd;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.task.job.asyncexecutor.entity.TaskJobRecordEntity;
import kd.bos.workflow.task.job.asyncexecutor.entity.TaskJobRecordEntityManager;
import kd.bos.workflow.task.job.asyncexecutor.util.TaskJobUtil;

/**
 * 任务补偿：死信以同一id回到任务Job记录（待执行、重试次数复原、清除执行信息），删除死信，再派发执行
 */
public class MoveTaskDeadletterJobToExecuteJobCmd implements Command<TaskJobRecordEntity>, Serializable {

    private static final long serialVersionUID = 1L;
    private static Log log = LogFactory.getLog(MoveTaskDeadletterJobToExecuteJobCmd.class);
    /**
     * Fields left by the last run (lock, executor, outcome and timing), removed so the restored
     * job carries no trace of that run.
     */
    private static final String[] RUN_FIELDS = {"lockexpirationtime", "lockownerid", "executor", "success", "endtime", "duration"};

    private Long deadLetterJobId;

    public MoveTaskDeadletterJobToExecuteJobCmd(Long deadLetterJobId) {
        this.deadLetterJobId = deadLetterJobId;
    }

    @Override
    public TaskJobRecordEntity execute(CommandContext commandContext) {
        TaskJobRecordEntityManager manager = commandContext.getEntityManager(TaskJobRecordEntityManager.class);
        // A null id is treated like an unknown one and ends in the same exception.
        JobEntity deadLetter = deadLetterJobId == null ? null
                : manager.findById(TaskJobRecordEntityManager.DEADLETTER_ENTITY_NAME, deadLetterJobId);
        if (deadLetter == null) {
            throw new KDBizException(ResManager.loadKDString("死信作业[%s]不存在，可能已经补偿。",
                    "MoveTaskDeadletterJobToExecuteJobCmd_0", "bos-wf-task", deadLetterJobId));
        }
        TaskJobRecordEntity job = manager.create();
        // Copying the whole value map carries the id over, so the restored record keeps the dead
        // letter's id.
        job.getValues().putAll(deadLetter.getValues());
        for (String field : RUN_FIELDS) {
            job.getValues().remove(field);
        }
        job.setState(JobStateEnum.CREATED.getNumber());
        // Retries return to the engine's default count, not to the count the job had.
        job.setRetries(JobEntityImpl.DEFAULT_RETRIES);
        job.setExceptionMessage(null);
        manager.insert(job);
        manager.delete(deadLetter);
        log.info(String.format("死信[%s]已转为待执行的任务Job。", deadLetterJobId));
        TaskJobUtil.sendJobToMQ(job);
        return job;
    }
}
