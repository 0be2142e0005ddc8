/*
 * Inserts a retry-log row with plain SQL into a fixed table, generating an id first when the
 * entity has none.
 */
package kd.bos.workflow.task.entity;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.WfUtils;

public class TaskJobRetryLogEntityManagerImpl implements TaskJobRetryLogEntityManager {

    /**
     * The table name used both for id generation and for the insert.
     */
    private static final String TABLE = "t_wf_taskjobretrylog";

    @Override
    public void insert(TaskJobRetryLogEntity retryLog) {
        if (WfUtils.isEmpty(retryLog.getId())) {
            retryLog.setId(DB.genLongId(TABLE));
        }
        // Columns and values are listed in the same order, and every field is written, with null
        // fields written as null.
        DB.execute(DBRoute.workflow, "insert into " + TABLE + " (fid, fchannellogid, foperator, fretrydate, fresult, ftraceid) values (?, ?, ?, ?, ?, ?)",
                new Object[] {retryLog.getId(), retryLog.getChannelLogId(), retryLog.getOperator(),
                        retryLog.getRetryDate(), retryLog.getResult(), retryLog.getTraceId()});
    }
}
