// Stand-in for the workflow engine's to-do push: each to-do push of a task goes to every to-do
// channel (rows of t_msg_channel). For a channel it is an async-todo job (configuration: model =
// the ToDoInfo as JSON, context = the MessageContext as JSON, service = the channel number,
// separateStorageKey = the thread's storage key) stored and run at once by the job store; running
// it delivers the to-do to the channel (a row of t_msg_channeltodo), or fails when the channel is
// set to fail (ffail = '1'). A synchronous channel (fsync = '1') is pushed at once without a job
// and its outcome logged through the to-do log service's insertTaskJob.
package kd.bos.workflow.engine.msg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.thread.ThreadTruck;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.job.AsyncJobEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.exception.WFEngineException;

public class AsyncToDoJobHandler implements Consumer<JobEntity> {

    public static final String TYPE = "async-todo";

    /** Pushes the task's to-do of the kind to every channel. */
    public static void push(Long taskId, ToDoInfo.State state) {
        List<DynamicObject> tasks = DB.query("select fid, fname, fsubject, fentitynumber, fbilltype, fbillno, fbusinesskey from t_wf_task where fid = ?"
                + " union all select fid, fname, fsubject, fentitynumber, fbilltype, fbillno, fbusinesskey from t_wf_hitaskinst where fid = ?", taskId, taskId);
        if (tasks.isEmpty()) {
            return;
        }
        DynamicObject task = tasks.get(0);
        ToDoInfo model = new ToDoInfo();
        model.setState(state);
        model.setTaskId(taskId);
        model.setTitle(task.getString("fsubject"));
        List<Long> userIds = new ArrayList<>();
        for (DynamicObject row : DB.query("select fuserid from t_wf_participant where ftaskid = ? and ftype = 'participant' order by fid", taskId)) {
            userIds.add(row.getLong("fuserid"));
        }
        model.setUserIds(userIds);
        MessageContext ctx = new MessageContext();
        ctx.setTaskId(taskId);
        ctx.setTaskName(task.getString("fname"));
        ctx.setEntityNumber(task.getString("fentitynumber"));
        ctx.setEntityName(task.getString("fbilltype"));
        ctx.setBillNo(task.getString("fbillno"));
        ctx.setBusinessKey(task.getString("fbusinesskey"));
        AsyncJobEntityManagerImpl jobs = (AsyncJobEntityManagerImpl) Context.getProcessEngineConfiguration().getEntityManagerByEntityNumber("wf_job");
        for (DynamicObject channel : DB.query("select fnumber, fsync from t_msg_channel order by fnumber")) {
            String number = channel.getString("fnumber");
            if ("1".equals(channel.getString("fsync"))) {
                String todoState = "DEALSUCCESS";
                try {
                    deliver(number, model);
                } catch (WFEngineException e) {
                    todoState = "DEALFAIL";
                }
                AsyncJobEntityManagerImpl.notify("insertTaskJob", new Class<?>[] {MessageContext.class, ToDoInfo.class, String.class, String.class},
                        ctx, model, number, todoState);
                continue;
            }
            Map<String, Object> configuration = new LinkedHashMap<>();
            configuration.put("model", JSON.toJSONString(model));
            configuration.put("context", JSON.toJSONString(ctx));
            configuration.put("service", number);
            configuration.put("separateStorageKey", ThreadTruck.get("separateStorageKey"));
            JobEntity job = jobs.create();
            job.setJobHandlerType(TYPE);
            job.setJobHandlerConfiguration(JSON.toJSONString(configuration));
            job.setBusinessKey(String.valueOf(taskId));
            jobs.schedule(job);
        }
    }

    /** Runs an async-todo job: delivers its to-do to its channel. */
    @Override
    public void accept(JobEntity job) {
        Map<String, Object> configuration = JSON.parseObject(job.getJobHandlerConfiguration());
        deliver((String) configuration.get("service"), JSON.parseObject((String) configuration.get("model"), ToDoInfo.class));
    }

    private static void deliver(String channelNumber, ToDoInfo model) {
        List<DynamicObject> channels = DB.query("select ffail from t_msg_channel where fnumber = ?", channelNumber);
        if (channels.isEmpty() || "1".equals(channels.get(0).getString("ffail"))) {
            throw new WFEngineException("to-do channel " + channelNumber + " refused the push of task " + model.getTaskId());
        }
        DB.update("insert into t_msg_channeltodo(fid, fchannelnumber, ftaskid, finterfacetype, ftitle, freceivers, fcreatedate) values (?, ?, ?, ?, ?, ?, now())",
                DB.genLongId("t_msg_channeltodo"), channelNumber, model.getTaskId(), model.getState().name(), model.getTitle(),
                String.valueOf(model.getUserIds()));
    }
}
