// Stand-in for the workflow engine's task-model create command: builds a TaskEntity from the
// TaskEntityInfo and calls the hooks in order: afterBuildTaskEntity, before-listeners, insert into
// wf_task, assignTaskParticipants, handle-listeners, planToDoJob, after-listeners.
package kd.bos.workflow.engine.impl.cmd.task.taskmodel;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.engine.task.TaskInfo;

public abstract class CreateTaskCmd extends HandleTask {

    protected TaskEntityInfo taskEntityInfo;

    protected TaskInfo createTask(CommandContext commandContext) {
        TaskEntity task = buildTaskEntity();
        afterBuildTaskEntity(task);
        Map<String, Object> variables = new HashMap<>();
        executeBeforeHandleTaskListeners(task, variables);
        commandContext.getTaskEntityManager().insert(task);
        assignTaskParticipants(task);
        executeHandleTaskListeners(task, variables);
        planToDoJob(commandContext, task.getId());
        executeAfterHandleTaskListeners(task, variables);
        return task;
    }

    private TaskEntity buildTaskEntity() {
        TaskEntityInfo info = taskEntityInfo;
        TaskEntity task = new TaskEntity();
        task.setId(DB.genLongId("t_wf_task"));
        task.set("name", info.getSubject());
        task.set("subject", info.getSubject());
        task.set("billno", info.getBillNo());
        task.set("businesskey", info.getBusinessKey());
        task.set("entitynumber", info.getEntityNumber());
        task.set("source", info.getSource());
        task.set("sourcename", info.getSourceName());
        task.set("starterid", info.getStarterId());
        task.set("formkey", info.getFormKey());
        task.set("mobileformkey", info.getMobileFormKey());
        task.set("processingpage", info.getProcessingPage());
        task.set("processingmobilepage", info.getProcessingMobilePage());
        task.set("url", info.getUrl());
        task.set("mobileurl", info.getMobileUrl());
        task.set("params", info.getParams() == null ? null : JSON.toJSONString(info.getParams()));
        task.set("resourceid", info.getResourceId());
        task.set("endtype", info.getEndType());
        task.set("suspensionstate", "active");
        task.set("createdate", new Date());
        return task;
    }

    protected ResultInfo checkValidity() {
        return new ResultInfo(true);
    }

    protected void afterBuildTaskEntity(TaskEntity taskEntity) {
    }

    protected void assignTaskParticipants(TaskEntity taskEntity) {
    }

    protected void planToDoJob(CommandContext commandContext, Long taskId) {
    }
}
