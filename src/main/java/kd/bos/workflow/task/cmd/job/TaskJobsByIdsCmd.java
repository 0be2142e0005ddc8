/*
 * Reads channel to-do logs by id and loads only the listed fields through the manager that
 * InsertTaskJobCmd resolves.
 */
package kd.bos.workflow.task.cmd.job;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.task.entity.TaskJobEntity;

/**
 * 按 id 读取渠道待办日志，只取给出的字段。
 */
public class TaskJobsByIdsCmd implements Command<List<TaskJobEntity>>, Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Long> ids;
    private final String fields;

    public TaskJobsByIdsCmd(List<Long> ids, String fields) {
        this.ids = ids;
        this.fields = fields;
    }

    @Override
    public List<TaskJobEntity> execute(CommandContext commandContext) {
        // An empty id list returns a new empty list without running a query.
        if (WfUtils.isEmptyForCollection(ids)) {
            return new ArrayList<>();
        }
        return InsertTaskJobCmd.getTaskJobEntityManager(commandContext).findByIds(ids, fields);
    }
}
