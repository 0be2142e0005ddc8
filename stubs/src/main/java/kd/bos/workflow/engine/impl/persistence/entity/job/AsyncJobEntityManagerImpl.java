// Stand-in for the workflow engine's store of asynchronous jobs (entity wf_job, table t_wf_job) and
// its entity events: inserting a job raises ENTITY_CREATED, updating it ENTITY_UPDATED, handed with
// the job to the to-do log service the module registers (todolog.service=<interface>, its
// createOrUpdateTaskJobFromEntity(Entity, String)); a failed run that will run again is reported
// through its updateTaskJobByRootJobId(Long, Entity). schedule() stores a job and runs it at once.
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.function.Consumer;

import kd.bos.boot.ModuleRegistry;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.msg.AsyncToDoJobHandler;
import kd.bos.workflow.service.impl.ServiceFactory;

public class AsyncJobEntityManagerImpl extends JobEntityManagerImpl {

    public AsyncJobEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @Override
    public String getEntityName() {
        return "wf_job";
    }

    @Override
    public String getSelectFields() {
        return "id,jobtype,lockexpirationtime,lockownerid,retries,businesskey,exceptionmessage,jobhandlertype,"
                + "jobhandlerconfiguration,createdate,modifydate,executor,success,endtime,duration,state,rootjobid";
    }

    /** Stores the job and runs it at once with the handler of its type. */
    public void schedule(JobEntity job) {
        insert(job);
        Consumer<JobEntity> handler = AsyncToDoJobHandler.TYPE.equals(job.getJobHandlerType()) ? new AsyncToDoJobHandler() : j -> {
        };
        executeJob(job.getId(), handler);
    }

    @Override
    public void insert(JobEntity job) {
        super.insert(job);
        notify("createOrUpdateTaskJobFromEntity", new Class<?>[] {Entity.class, String.class}, job, ActivitiEventType.ENTITY_CREATED.getCode());
    }

    @Override
    public void update(JobEntity job) {
        super.update(job);
        notify("createOrUpdateTaskJobFromEntity", new Class<?>[] {Entity.class, String.class}, job, ActivitiEventType.ENTITY_UPDATED.getCode());
        if (JobStateEnum.CREATED.getNumber().equals(job.getState()) && job.getExceptionMessage() != null) {
            Long rootJobId = job.getRootJobId() == null ? job.getId() : job.getRootJobId();
            notify("updateTaskJobByRootJobId", new Class<?>[] {Long.class, Entity.class}, rootJobId, job);
        }
    }

    /** Calls the method of the registered to-do log service; nothing when none is registered. */
    public static void notify(String method, Class<?>[] types, Object... args) {
        String service = ModuleRegistry.get("todolog.service");
        if (service == null) {
            return;
        }
        try {
            Object log = ServiceFactory.getService(Class.forName(service));
            log.getClass().getMethod(method, types).invoke(log, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot call " + service + "." + method, e);
        }
    }
}
