// Stand-in for the workflow engine's manager of initiated-process records (t_wf_initiateprocess).
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.workflow.engine.process.CreateProcessParams;
import kd.bos.workflow.engine.process.DeleteProcessParams;
import kd.bos.workflow.engine.process.UpdateProcessParams;

/**
 * Reads and writes rows of t_wf_initiateprocess with plain SQL. The insert takes the given process
 * id, or generates one when none is given, marks the row fisbiztask '1' and reads it back through
 * findById. findById gives null when no row matches.
 */
public class InitiateProcessEntityManager {

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    public InitiateProcessEntity insertInitiateProcess(CreateProcessParams p) {
        long id = p.getProcessId() != null ? p.getProcessId() : DB.genLongId("t_wf_initiateprocess");
        DB.update("insert into t_wf_initiateprocess(fid, fname, fsubject, factivityid, factivityname, ftaskid, fpresentassignee, fsuspensionstate,"
                + " fstarterid, fresourceid, fsource, fsourcename, furl, fbiztype, fendtime, fendtype, fisbiztask, fcreatedate)"
                + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, '1', now())",
                id, text(p.getName()), text(p.getSubject()), p.getActivityId(), text(p.getActivityName()), p.getTaskId(), text(p.getPresentAssignee()),
                p.getSuspensionState(), p.getOperaterId(), p.getResourceId(), p.getSource(), text(p.getSourceName()), p.getUrl(),
                p.getBizType() == null ? null : p.getBizType().getNumber(), p.getEndTime(), p.getEndType());
        return findById(id);
    }

    public InitiateProcessEntity findById(Long id) {
        List<DynamicObject> rows = DB.query("select * from t_wf_initiateprocess where fid = ?", id);
        return rows.isEmpty() ? null : new InitiateProcessEntity(rows.get(0));
    }

    /** Writes the values the parameters carry; absent ones stay. */
    public void updateInitiateProcess(UpdateProcessParams p) {
        DB.update("update t_wf_initiateprocess set fsubject = coalesce(?, fsubject), factivityid = coalesce(?, factivityid),"
                + " factivityname = coalesce(?, factivityname), fpresentassignee = coalesce(?, fpresentassignee),"
                + " fsuspensionstate = coalesce(?, fsuspensionstate), fendtime = coalesce(?, fendtime), fendtype = coalesce(?, fendtype) where fid = ?",
                p.getSubject(), p.getActivityId(), p.getActivityName(), p.getPresentAssignee(), p.getSuspensionState(), p.getEndTime(), p.getEndType(),
                p.getProcessId());
    }

    public void deleteInitiateProcess(DeleteProcessParams p) {
        DB.update("delete from t_wf_initiateprocess where fid = ?", p.getProcessId());
    }
}
