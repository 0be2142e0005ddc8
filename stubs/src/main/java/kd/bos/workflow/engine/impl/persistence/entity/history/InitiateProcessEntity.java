// Stand-in for the workflow engine's initiated-process record (a row of t_wf_initiateprocess).
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.dataentity.entity.DynamicObject;

public class InitiateProcessEntity {

    private final DynamicObject row;

    public InitiateProcessEntity(DynamicObject row) {
        this.row = row;
    }

    public Long getId() {
        return row.getLong("fid");
    }

    /** True for a process that an outside system reported through the API. */
    public boolean isBizTask() {
        return row.getBoolean("fisbiztask");
    }
}
