/*
 * Reads and writes channel to-do log rows. Reads go through the query service on the task-job
 * entity and wrap each result row in TaskJobEntityImpl. insert and update build SQL directly from
 * the row's value map. A row is made by create or copyFromJobEntity, filled by
 * packageTaskJobEntity with channel, to-do and assignee data, saved with insert and later changed
 * with update. Only the keys the row holds, set or loaded, reach the table.
 */
package kd.bos.workflow.task.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;

/**
 * 渠道待办日志管理器：wf_taskjob 的读写。
 */
public class TaskJobEntityManagerImpl implements TaskJobEntityManager {

    private static Log logger = LogFactory.getLog(TaskJobEntityManagerImpl.class);

    /**
     * The full column list, used when a caller gives no fields and for the root-job lookup.
     */
    private static final String FIELDS = "id,rootjobid,jobhandlertype,jobhandlerconfiguration,entitynumber,entityname,billno,"
            + "activityname,assigneename,channelnumber,channelname,taskid,interfacetype,todostate,traceid,retrycount,"
            + "exceptionmessage,createdate,modifydate";

    @Override
    public TaskJobEntity create() {
        return new TaskJobEntityImpl();
    }

    @Override
    public TaskJobEntity findById(Long id) {
        // A single-id lookup through findByIds, so it loads every field. Returns null when the id
        // matches no row.
        List<TaskJobEntity> rows = findByIds(Collections.singletonList(id), null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public List<TaskJobEntity> findByIds(List<Long> ids, String fields) {
        return query(WfUtils.isEmpty(fields) ? FIELDS : fields, new QFilter("id", "in", ids), "id");
    }

    @Override
    public TaskJobEntity getTaskJobByRootJobId(Long rootJobId) {
        // Sorted by id descending, so when several log rows share a root job the one with the
        // highest id is returned.
        List<TaskJobEntity> rows = query(FIELDS, new QFilter("rootjobid", "=", rootJobId), "id desc");
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Shared by the lookups. Runs one filtered, ordered query and wraps each result row in place
     * rather than copying it.
     */
    private List<TaskJobEntity> query(String fields, QFilter filter, String orderBy) {
        List<TaskJobEntity> entities = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(EntityNumberConstant.getTaskJobEntityNumber(), fields,
                new QFilter[] {filter}, orderBy)) {
            entities.add(new TaskJobEntityImpl(row));
        }
        return entities;
    }

    @Override
    public TaskJobEntity copyFromJobEntity(JobEntity jobEntity) {
        TaskJobEntityImpl taskJob = new TaskJobEntityImpl();
        taskJob.set("jobhandlertype", jobEntity.getJobHandlerType());
        taskJob.set("jobhandlerconfiguration", jobEntity.getJobHandlerConfiguration());
        // Starts the new row with an explicit retry count of 0.
        taskJob.setRetryCount(0);
        return taskJob;
    }

    @Override
    public void packageTaskJobEntity(TaskJobEntity taskJobEntity, CommandContext commandContext, MessageContext ctx,
            ToDoInfo model, String channelNumber, String todoState) {
        // The cast requires an entity made by this manager (create, copyFromJobEntity or a query).
        // Any other TaskJobEntity implementation throws ClassCastException here.
        TaskJobEntityImpl taskJob = (TaskJobEntityImpl) taskJobEntity;
        DynamicObject channel = QueryServiceHelper.queryOne("msg_channel", "name",
                new QFilter[] {new QFilter("number", "=", channelNumber)});
        taskJob.set("channelnumber", channelNumber);
        // When no msg_channel row has this number, the channel number itself is stored as the
        // name.
        taskJob.set("channelname", channel == null ? channelNumber : channel.getString("name"));
        // interfacetype holds the enum constant name of the to-do's state.
        taskJob.set("interfacetype", model.getState().name());
        taskJob.setTodoState(todoState);
        // stored as 0 when unset
        taskJob.setRetryCount(taskJob.getRetryCount());
        // Without a message context, the entity, bill, activity and task columns keep whatever
        // values they had.
        if (ctx != null) {
            taskJob.set("entitynumber", ctx.getEntityNumber());
            taskJob.set("entityname", ctx.getEntityName());
            taskJob.set("billno", ctx.getBillNo());
            taskJob.set("activityname", ctx.getTaskName());
            taskJob.set("taskid", ctx.getTaskId());
        }
        // Assignee names are joined by commas in user-id order; for example, users named A and B
        // give "A,B". With no user ids, or none found, the column is set to an empty string.
        List<String> names = new ArrayList<>();
        if (WfUtils.isNotEmptyForCollection(model.getUserIds())) {
            for (DynamicObject user : QueryServiceHelper.query("bos_user", "name",
                    new QFilter[] {new QFilter("id", "in", model.getUserIds())}, "id")) {
                names.add(user.getString("name"));
            }
        }
        taskJob.set("assigneename", String.join(",", names));
    }

    @Override
    public void insert(TaskJobEntity taskJobEntity) {
        TaskJobEntityImpl taskJob = (TaskJobEntityImpl) taskJobEntity;
        // A preset id is kept; otherwise a new long id is generated for the table.
        if (WfUtils.isEmpty(taskJob.getId())) {
            taskJob.setId(DB.genLongId(table()));
        }
        Date now = WfUtils.now();
        taskJob.set("createdate", now);
        taskJob.set("modifydate", now);
        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> params = new ArrayList<>();
        // Adds one column, one placeholder and one parameter per key, in the map's iteration
        // order, so each value lines up with its column.
        for (Map.Entry<String, Object> value : taskJob.getRow().getValues().entrySet()) {
            columns.append(columns.length() == 0 ? "" : ", ").append(QFilter.column(value.getKey()));
            marks.append(marks.length() == 0 ? "?" : ", ?");
            params.add(value.getValue());
        }
        DB.execute(DBRoute.workflow, "insert into " + table() + " (" + columns + ") values (" + marks + ")", params.toArray());
        logger.debug("insert " + table() + " " + taskJob.getId());
    }

    @Override
    public void update(TaskJobEntity taskJobEntity) {
        TaskJobEntityImpl taskJob = (TaskJobEntityImpl) taskJobEntity;
        // modifydate is refreshed on every update.
        taskJob.set("modifydate", WfUtils.now());
        StringBuilder columns = new StringBuilder();
        List<Object> params = new ArrayList<>();
        for (Map.Entry<String, Object> value : taskJob.getRow().getValues().entrySet()) {
            // The id is left out of the set list and bound last, to match the placeholder in
            // "where fid = ?".
            if (!"id".equals(value.getKey())) {
                columns.append(columns.length() == 0 ? "" : ", ").append(QFilter.column(value.getKey())).append(" = ?");
                params.add(value.getValue());
            }
        }
        params.add(taskJob.getId());
        DB.execute(DBRoute.workflow, "update " + table() + " set " + columns + " where fid = ?", params.toArray());
    }

    private static String table() {
        return QueryServiceHelper.table(EntityNumberConstant.getTaskJobEntityNumber());
    }
}
