/*
 * Takes a job record message, passes its id and handle to TaskJobRecordEntityManager.executeJob,
 * and acks the message afterwards. handle only accepts compensation jobs. It reads task ids, user
 * id and variables from the JSON config written by TaskModelJobHelper and runs CompleteBizTaskCmd
 * through the command executor.
 */
package kd.bos.workflow.task.job.asyncexecutor.consumer;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.thread.ThreadTruck;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.task.cmd.operatelogic.CompleteBizTaskCmd;
import kd.bos.workflow.task.job.TaskModelJobHelper;
import kd.bos.workflow.task.job.asyncexecutor.entity.TaskJobRecordEntityManager;

/**
 * 任务模型Job的消费者：TASKMODELJOB消息（或同步执行时直接传入）的任务Job记录交给Job记录管理执行，
 * 失败时按剩余重试次数重试，用尽后转为死信
 */
public class TaskJobConsumer implements MessageConsumer {

    private static Log log = LogFactory.getLog(TaskJobConsumer.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        // The message must be a JobEntity; any other type throws ClassCastException before
        // anything runs.
        JobEntity job = (JobEntity) message;
        ProcessEngineConfigurationImpl configuration = Context.getProcessEngineConfiguration();
        log.info(String.format("taskjob[%s] 开始执行，消息[%s]。", job.getId(), messageId));
        // Only the id is passed on; handle works on the JobEntity that executeJob gives it.
        configuration.getEntityManager(TaskJobRecordEntityManager.class).executeJob(job.getId(), this::handle);
        // The acker is null when the job is run directly without MQ. If executeJob throws, the ack
        // is never reached.
        if (acker != null) {
            acker.ack(messageId);
        }
    }

    private void handle(JobEntity job) {
        // Any handler type other than compensation throws WFEngineException naming the job id and
        // type.
        if (!TaskModelJobHelper.BIZTASK_COMPENSATION.equals(job.getJobHandlerType())) {
            throw new WFEngineException(ResManager.loadKDString("任务Job[%1$s]的类型[%2$s]无法执行。",
                    "TaskJobConsumer_0", "bos-wf-task", job.getId(), job.getJobHandlerType()));
        }
        JSONObject config = JSON.parseObject(job.getJobHandlerConfiguration());
        List<Long> taskIds = config.getJSONArray("taskIds").toJavaList(Long.class);
        Map<String, Object> variables = config.getJSONObject("variables");
        // Compensation runs under the business-task storage key, as the task operations do.
        Object orgSeparateStorageKey = ThreadTruck.get("separateStorageKey");
        try {
            ThreadTruck.put("separateStorageKey", "taskModle");
            Context.getProcessEngineConfiguration().getCommandExecutor()
                    .execute(new CompleteBizTaskCmd(taskIds, config.getLong("userId"), true, variables));
        } finally {
            // The key is removed and then restored only if there was one. A thread that had no key
            // ends with none, and one that had a key gets it back, even when the command throws.
            ThreadTruck.remove("separateStorageKey");
            if (orgSeparateStorageKey != null) {
                ThreadTruck.put("separateStorageKey", orgSeparateStorageKey);
            }
        }
    }
}
