// Stand-in for the workflow engine's job entity manager: a job store by entity name (table t_<name>,
// fields of getSelectFields(), field x in column fx; a job is stored in the table of the entity type
// it was created with). executeJob runs a job on this node, its retries at once when it fails, and
// hands it to moveDeadLetterJob when none are left; recoverJobs resets the jobs left executing by a
// node that checkJobExecutorAlive finds gone.
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.util.WfCommonUtil;

public abstract class JobEntityManagerImpl {

    /** How long a node holds the lock of a job it runs. */
    private static final long LOCK_MILLIS = 5 * 60 * 1000L;

    protected Log logger = LogFactory.getLog(getClass());
    protected ProcessEngineConfigurationImpl processEngineConfiguration;

    public JobEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
    }

    public abstract String getEntityName();

    public abstract String getSelectFields();

    public JobEntity create() {
        return new JobEntityImpl(getEntityName());
    }

    public JobEntity create(String dynObjTypeName) {
        return new JobEntityImpl(dynObjTypeName);
    }

    public Class<? extends JobEntity> getManagedEntityClass() {
        return JobEntityImpl.class;
    }

    protected String getLockKey() {
        return "wf/jobExecute/%s";
    }

    private Set<String> fields() {
        Set<String> fields = new LinkedHashSet<>();
        for (String field : getSelectFields().split(",")) {
            fields.add(field.trim().toLowerCase());
        }
        return fields;
    }

    private static String column(String field) {
        return "lockexpirationtime".equals(field) ? "flockexptime" : "f" + field;
    }

    private static String table(JobEntity job) {
        return QueryServiceHelper.table(((JobEntityImpl) job).getDynObjTypeName());
    }

    public void insert(JobEntity job) {
        if (job.getId() == null) {
            job.setId(DB.genLongId(table(job)));
        }
        job.getValues().putIfAbsent("createdate", new Date());
        job.getValues().put("modifydate", new Date());
        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> params = new ArrayList<>();
        for (String field : fields()) {
            columns.append(columns.length() == 0 ? "" : ", ").append(column(field));
            marks.append(marks.length() == 0 ? "?" : ", ?");
            params.add(job.getValues().get(field));
        }
        DB.update("insert into " + table(job) + " (" + columns + ") values (" + marks + ")", params.toArray());
    }

    public void update(JobEntity job) {
        job.getValues().put("modifydate", new Date());
        StringBuilder sets = new StringBuilder();
        List<Object> params = new ArrayList<>();
        for (String field : fields()) {
            if (!"id".equals(field)) {
                sets.append(sets.length() == 0 ? "" : ", ").append(column(field)).append(" = ?");
                params.add(job.getValues().get(field));
            }
        }
        params.add(job.getId());
        DB.update("update " + table(job) + " set " + sets + " where fid = ?", params.toArray());
    }

    public void delete(JobEntity job) {
        DB.update("delete from " + table(job) + " where fid = ?", job.getId());
    }

    public JobEntity findById(Long id) {
        return findById(getEntityName(), id);
    }

    /** The job of the id in the table of the entity, null when there is none. */
    public JobEntity findById(String entityName, Long id) {
        List<JobEntity> jobs = find(entityName, " where fid = ?", id);
        return jobs.isEmpty() ? null : jobs.get(0);
    }

    private List<JobEntity> find(String entityName, String where, Object... params) {
        StringBuilder columns = new StringBuilder();
        for (String field : fields()) {
            columns.append(columns.length() == 0 ? "" : ", ").append(column(field));
        }
        List<JobEntity> jobs = new ArrayList<>();
        for (DynamicObject row : DB.query("select " + columns + " from " + QueryServiceHelper.table(entityName) + where, params)) {
            JobEntity job = create(entityName);
            for (String field : fields()) {
                job.getValues().put(field, row.get(column(field)));
            }
            jobs.add(job);
        }
        return jobs;
    }

    /** This node's id: the setting mservice.node, else "node-1". */
    public static String localNode() {
        return System.getProperty("mservice.node", "node-1");
    }

    /**
     * Runs the job of the id on this node in one command, unless it is gone or not waiting to run.
     * The handler's work is undone when it throws; the job then loses a retry and runs again, and
     * with none left it is marked errored and handed to moveDeadLetterJob.
     */
    public void executeJob(Long jobId, Consumer<JobEntity> handler) {
        processEngineConfiguration.getCommandExecutor().execute(commandContext -> {
            runJob(jobId, handler);
            return null;
        });
    }

    private void runJob(Long jobId, Consumer<JobEntity> handler) {
        String lockKey = String.format(getLockKey(), jobId);
        if (WfCacheHelper.putCurrentExecuteBySceneAndKey(lockKey) <= 0) {
            logger.info(String.format("job[%s] is running already.", jobId));
            return;
        }
        try {
            JobEntity job = findById(jobId);
            while (job != null && JobStateEnum.CREATED.getNumber().equals(job.getState())) {
                long start = System.currentTimeMillis();
                job.setState(JobStateEnum.EXECUTING.getNumber());
                job.getValues().put("executor", localNode());
                job.getValues().put("lockownerid", localNode());
                job.getValues().put("lockexpirationtime", new Date(start + LOCK_MILLIS));
                update(job);
                RuntimeException failure = null;
                TXHandle tx = TX.requiresNew();
                try {
                    handler.accept(job);
                } catch (RuntimeException e) {
                    tx.markRollback();
                    failure = e;
                } finally {
                    tx.close();
                }
                job.getValues().put("lockownerid", null);
                job.getValues().put("lockexpirationtime", null);
                job.getValues().put("success", failure == null);
                job.getValues().put("endtime", new Date());
                job.getValues().put("duration", System.currentTimeMillis() - start);
                if (failure == null) {
                    job.setState(JobStateEnum.COMPLETED.getNumber());
                    job.setExceptionMessage(null);
                    update(job);
                    return;
                }
                logger.warn(String.format("job[%s] failed: %s", jobId, failure));
                job.setExceptionMessage(String.valueOf(failure));
                job.setRetries(job.getRetries() - 1);
                if (job.getRetries() > 0) {
                    job.setState(JobStateEnum.CREATED.getNumber());
                    update(job);
                } else {
                    job.setState(JobStateEnum.ERRORED.getNumber());
                    update(job);
                    moveDeadLetterJob(job, failure instanceof WFEngineException ? (WFEngineException) failure
                            : new WFEngineException(String.valueOf(failure), failure));
                }
            }
        } finally {
            WfCacheHelper.removeCurrentExecuteBySceneAndKey(lockKey);
        }
    }

    /**
     * Recovery: each job left executing whose node checkJobExecutorAlive finds gone is reset through
     * updateJob to created, unlocked, with its retries. Answers the ids of the jobs reset.
     */
    public List<Long> recoverJobs(List<ServiceInfo> aliveNodes) {
        List<Object[]> params = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        for (JobEntity job : find(getEntityName(), " where fstate = ?", JobStateEnum.EXECUTING.getNumber())) {
            if (checkJobExecutorAlive(job, aliveNodes)) {
                params.add(new Object[]{null, null, job.getRetries(), JobStateEnum.CREATED.getNumber(), job.getId()});
                ids.add(job.getId());
            }
        }
        if (!params.isEmpty()) {
            updateJob(params);
        }
        return ids;
    }

    protected void updateJob(List<Object[]> params) {
        WfDBUtils.executeBatch("update " + QueryServiceHelper.table(getEntityName())
                + " set flockexptime = ?, flockownerid = ?, fretries = ?, fstate = ? where fid = ?", params, 100);
    }

    protected boolean checkJobExecutorAlive(JobEntity job, List<ServiceInfo> nodes) {
        return !WfCommonUtil.isServiceNodeAlive(nodes, job.getExecutor());
    }

    protected void moveDeadLetterJob(JobEntity job, WFEngineException e) {
        logger.warn(String.format("job[%s] has no retries left: %s", job.getId(), e.getMessage()));
    }
}
