/*
 * Dispatches task jobs for execution. In asynchronous mode, each job is published as a task-model
 * business message. In sync-run mode, each job is passed straight to a new TaskJobConsumer on the
 * calling thread. Null or empty lists do nothing.
 */
package kd.bos.workflow.task.job.asyncexecutor.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.utils.personalSetting.MessageBussinessInfo;
import kd.bos.message.utils.personalSetting.MessageBussinessPublishUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.task.job.asyncexecutor.consumer.TaskJobConsumer;

/**
 * TaskJob相关的工具类
 *
 */
public class TaskJobUtil {

    private static Log log = LogFactory.getLog(TaskJobUtil.class);

    public static void sendJobToMQ(List<JobEntity> jobs) {
        if (jobs != null && !jobs.isEmpty()) {
            if (!WfUtils.isSyncRun()) {
                sendMq(jobs);
            } else {
                for (JobEntity job : jobs) {
                    TaskJobConsumer taskJobConsumer = new TaskJobConsumer();
                    // The job runs immediately on the current thread, so exceptions from the
                    // consumer reach the caller, unlike the message path, which only logs
                    // failures.
                    taskJobConsumer.onMessage(job, "", false, null);
                }
            }
        }
    }

    public static void sendJobToMQ(JobEntity job) {
        // Wraps the single job in a one-element list so both overloads share the same dispatch
        // logic.
        List<JobEntity> jobs = new ArrayList<JobEntity>(1);
        jobs.add(job);
        sendJobToMQ(jobs);
    }

    private static void sendMq(List<JobEntity> jobs) {

        // The try surrounds each job, so a failure on one job is only logged at info level and the
        // remaining jobs are still published.
        log.info("sendFailMessage-- batch send fail message & message publisher");
        for (JobEntity taskJob : jobs) {
            try {
                MessageBussinessInfo messageBussinessInfo = new MessageBussinessInfo();
                messageBussinessInfo.setType(MessageBussinessInfo.Type.TASKMODELJOB.getNumber());
                messageBussinessInfo.setData(taskJob);
                MessageBussinessPublishUtil.publishBizMessage(messageBussinessInfo);
            } catch (Exception ex) {
                log.info("sendFailMessage-- message save or publish failed, description：" + ex.getMessage());
            }
        }
    }

}
