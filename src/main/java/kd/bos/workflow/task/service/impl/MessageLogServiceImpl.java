/*
 * Records task jobs for messaging by wrapping each call's arguments in a command object and
 * running it through the commandExecutor inherited from ServiceImpl. Jobs can be created or
 * updated from an entity, inserted from a message context plus to-do info, retried or fetched by
 * id, and updated by their root job id. Each method forwards its arguments unchanged and returns
 * whatever the command yields.
 */
package kd.bos.workflow.task.service.impl;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.ServiceImpl;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.task.cmd.job.CreateOrUpdateTaskJobFromEntityCmd;
import kd.bos.workflow.task.cmd.job.InsertTaskJobCmd;
import kd.bos.workflow.task.cmd.job.RetryTaskJobByIdsCmd;
import kd.bos.workflow.task.cmd.job.TaskJobsByIdsCmd;
import kd.bos.workflow.task.cmd.job.UpdateTaskJobByRootJobIdCmd;
import kd.bos.workflow.task.service.MessageLogService;

public class MessageLogServiceImpl extends ServiceImpl implements MessageLogService {

    private static Log logger = LogFactory.getLog(MessageLogServiceImpl.class);

    public MessageLogServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    public void createOrUpdateTaskJobFromEntity(Entity entity) {
        commandExecutor.execute(new CreateOrUpdateTaskJobFromEntityCmd(entity));
    }

    /**
     * Same as the one-argument overload, but it also hands the event type to the command.
     */
    public void createOrUpdateTaskJobFromEntity(Entity entity, String eventType) {
        commandExecutor.execute(new CreateOrUpdateTaskJobFromEntityCmd(entity, eventType));
    }

    /**
     * The cast is unchecked, so the caller's choice of T is not verified here; a mismatch shows up
     * as a ClassCastException only when an element is later read as T.
     */
    @Override
    public <T extends Entity> List<T> retryTaskJobByIds(List<Long> taskJobIds) {
        return (List<T>) commandExecutor.execute(new RetryTaskJobByIdsCmd(taskJobIds));
    }

    /**
     * The fields string goes to the command unchanged, together with the id list.
     */
    @Override
    public <T extends Entity> List<T> getTaskJobsByIds(List<Long> ids, String fields) {
        return (List<T>) commandExecutor.execute(new TaskJobsByIdsCmd(ids, fields));
    }


    public void insertTaskJob(MessageContext ctx, ToDoInfo model, String channelNumber, String todoState) {
        commandExecutor.execute(new InsertTaskJobCmd(ctx, model, channelNumber, todoState));
    }


    public void updateTaskJobByRootJobId(Long rootJobId, Entity jobEntity) {
        commandExecutor.execute(new UpdateTaskJobByRootJobIdCmd(rootJobId, jobEntity));
    }
}
