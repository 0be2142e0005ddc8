/*
 * Command that writes one channel to-do log row in four steps: it creates a TaskJobEntity, stamps
 * it with the trace id of the current request, fills it from the message context, to-do, channel
 * and state through packageTaskJobEntity, and then inserts it. The static getTaskJobEntityManager
 * is shared by the other job commands in this package, so all of them resolve the same manager in
 * the same way.
 */
package kd.bos.workflow.task.cmd.job;

import java.io.Serializable;

import kd.bos.context.RequestContext;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.task.entity.TaskJobEntity;
import kd.bos.workflow.task.entity.TaskJobEntityManager;

/**
 * 直接记录一条渠道待办日志（没有推送作业的待办）。
 */
public class InsertTaskJobCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;

    private final MessageContext ctx;
    private final ToDoInfo model;
    private final String channelNumber;
    private final String todoState;

    public InsertTaskJobCmd(MessageContext ctx, ToDoInfo model, String channelNumber, String todoState) {
        this.ctx = ctx;
        this.model = model;
        this.channelNumber = channelNumber;
        this.todoState = todoState;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        TaskJobEntityManager taskJobEntityManager = getTaskJobEntityManager(commandContext);
        TaskJobEntity taskJobEntity = taskJobEntityManager.create();
        // Copying the trace id from RequestContext links the stored log row to the request that
        // produced the to-do.
        taskJobEntity.setTraceId(RequestContext.get().getTraceId());
        taskJobEntityManager.packageTaskJobEntity(taskJobEntity, commandContext, ctx, model, channelNumber, todoState);
        // Insert runs last, so the stored row carries every field set by packageTaskJobEntity.
        taskJobEntityManager.insert(taskJobEntity);
        return null;
    }

    /** The manager of the task-job entity number, else the one registered by class. */
    static TaskJobEntityManager getTaskJobEntityManager(CommandContext commandContext) {
        TaskJobEntityManager taskJobEntityManager = (TaskJobEntityManager) commandContext
                .getEntityManagerByEntityNumber(EntityNumberConstant.getTaskJobEntityNumber());
        // The class-based lookup is used only when nothing is registered under the task-job entity
        // number.
        if (taskJobEntityManager == null) {
            taskJobEntityManager = commandContext.getEntityManager(TaskJobEntityManager.class);
        }
        return taskJobEntityManager;
    }
}
