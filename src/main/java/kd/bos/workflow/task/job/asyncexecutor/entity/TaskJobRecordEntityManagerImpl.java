/*
 * Stores and manages task job records in wf_taskjobrecord on top of the generic job entity
 * manager, supplying the entity type, select field list, table name and lock key pattern. The
 * overridden hooks customise failure and recovery handling. Moving a failed job to dead letters is
 * guarded by a cache mark so that concurrent callers do not each move the same job. Batch state
 * updates run in their own transaction. Executor liveness decides whether a running job's cached
 * state is refreshed or cleared.
 */
package kd.bos.workflow.task.job.asyncexecutor.entity;

import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManagerImpl;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.task.cache.TaskModelCacheHelper;
import kd.bos.workflow.task.entity.TaskJobEntityManagerImpl;
import kd.bos.workflow.task.job.asyncexecutor.cmd.MoveTaskJobToDeadLetterJobCmd;
import kd.bos.workflow.util.WfCommonUtil;

/**
 * 任务Job记录数据管理
 */
public class TaskJobRecordEntityManagerImpl extends JobEntityManagerImpl implements TaskJobRecordEntityManager {
    private static Log log = LogFactory.getLog(TaskJobEntityManagerImpl.class);

    @Override
    public TaskJobRecordEntityImpl create() {
        // The default type name equals getEntityName, so records created without an explicit type
        // map to the same entity as the rest of this manager.
        return new TaskJobRecordEntityImpl("wf_taskjobrecord");
    }

    @Override
    public TaskJobRecordEntityImpl create(String dynObjTypeName) {
        return new TaskJobRecordEntityImpl(dynObjTypeName);
    }

    public TaskJobRecordEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    public Class<? extends TaskJobRecordEntity> getManagedEntityClass() {
        return TaskJobRecordEntityImpl.class;
    }

    @Override
    public String getSelectFields() {
        // Comma-separated field list used to read records; each name must be a field of
        // wf_taskjobrecord that TaskJobRecordEntityImpl can hold.
        return "id,jobtype,lockexpirationtime,exclusive,lockownerid,executionid,processinstanceid,processdefinitionid,retries,businesskey,operation,exceptionmessage,duedate,repeat,jobhandlertype,jobhandlerconfiguration,createdate,modifydate,elementid,srcjobid,roottraceno,executor,success,endtime,duration,state,source,rootjobid,biztraceno,orgunitid,orgviewid,billno,entityname,activityname,assigneename,channelnumber,channelname,entitynumber,taskid,interfacetype,traceid,retrycount,todostate,taskid";
    }

    public String getEntityName() {
        return "wf_taskjobrecord";
    }

    protected void moveDeadLetterJob(JobEntity entity, WFEngineException e) {
        // One mark per job, so job 42 gives the key "wf/moveToTaskDeadJob/42".
        String markId = String.format("wf/moveToTaskDeadJob/%s", entity.getId());
        boolean flag = false;
        try {
            // The dead-letter move runs only when this call returns a positive count, so a caller
            // that does not get the mark skips the move entirely.
            if (TaskModelCacheHelper.putCurrentExecuteBySceneAndKey(markId) > 0) {
                flag = true;
                new MoveTaskJobToDeadLetterJobCmd((TaskJobRecordEntity) entity, e).execute(Context.getCommandContext());
            }
        } finally {
            // The flag ensures the mark is removed only by the caller that set it, and still
            // removed when the command throws.
            if (flag) {
                TaskModelCacheHelper.removeCurrentExecuteBySceneAndKey(markId);
            }
        }
    }

    protected String getLockKey() {
        // Pattern with a single %s placeholder, in the same style as the dead-letter mark above.
        return "wf/taskJobExecute/%s";
    }

    protected void updateJob(List<Object[]> params) {

        // Each params row fills the placeholders in order: lock expiration, lock owner, retries,
        // state, id. Rows whose state is no longer created, received or executing are left
        // unchanged.
        String sql = "update t_wf_taskjobrecord set FLOCKEXPTIME = ?,FLOCKOWNERID = ?,FRETRIES=?,FSTATE = ? where fid = ? and fstate in ('created','received','executing')";
        // requiresNew runs the batch in its own transaction, so a failure rolls back only this
        // update and is logged instead of reaching the caller.
        TXHandle h = TX.requiresNew();
        try {
            WfDBUtils.executeBatch(DBRoute.of(DBRoute.workflow.getRouteKey()), sql, params, 100);
        } catch (Exception e) {
            h.markRollback();
            logger.warn(String.format("更新taskjobrecord失败，失败原因：[%s]", e.getMessage()));
        } finally {
            h.close();
        }
    }

    /**
     * 检测执行器状态
     */
    protected boolean checkJobExecutorAlive(JobEntity entity, List<ServiceInfo> nodes) {
        boolean jobContinue = false;
        // Returns true, meaning the job may continue elsewhere, only when the executor node
        // recorded on the job is not found alive among the given nodes.
        boolean alive = WfCommonUtil.isServiceNodeAlive(nodes, entity.getExecutor());
        if (alive) {
            logger.info(String.format("taskjob[%s] 正在执行中，执行机状态正常，更新缓存。", entity.getId()));
            TaskModelCacheHelper.putCurrentExecuteJobState(entity.getId(), entity.getBusinessKey());
        } else {
            jobContinue = true;
            logger.info(String.format("taskjob[%s] 正在执行中，原执行机已宕机，删除缓存。", entity.getId()));
            TaskModelCacheHelper.removeCurrentExecuteJobState(entity.getId(), entity.getBusinessKey());
        }
        return jobContinue;
    }
}
