// Stand-in for the workflow engine's managers of task records kept by task id (comments,
// third-party comments, rule relations, handle logs): rows of one table.
package kd.bos.workflow.engine.impl.persistence.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TableEntityManager {

    private final String table;

    public TableEntityManager(String entityNumber) {
        this.table = QueryServiceHelper.table(entityNumber);
    }

    public void delete(Long id) {
        DB.update("delete from " + table + " where fid = ?", id);
    }

    public void deleteByFilters(QFilter[] filters) {
        List<Object> params = new ArrayList<>();
        DB.update("delete from " + table + QueryServiceHelper.where(filters, params), params.toArray());
    }

    public void deleteCommentsByTaskId(Long taskId) {
        DB.update("delete from " + table + " where ftaskid = ?", taskId);
    }

    /** Adds a record of the task: what was done (type), by whom, for whom, and a note. */
    public void add(Long taskId, String type, Long userId, Long targetUserId, String note) {
        DB.update("insert into " + table + "(fid, ftaskid, ftype, fuserid, ftargetuserid, fnote, fcreatedate) values (?, ?, ?, ?, ?, ?, now())",
                DB.genLongId(table), taskId, type, userId, targetUserId, note);
    }
}
