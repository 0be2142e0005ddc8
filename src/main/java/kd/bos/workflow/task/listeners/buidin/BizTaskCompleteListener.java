/*
 * Runs when a business task event fires. It takes the decision and the opinion from the
 * auditNumber and auditMessage parameters and logs the decision. It then reads the task's history
 * rows by task id through the command context and adds one comment on the task under the chosen
 * user id.
 */
package kd.bos.workflow.task.listeners.buidin;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.task.listeners.BizTaskListener;

/**
 * 内置的业务任务完成监听器：记录处理人的审批意见（决策与意见）。处理人是已办记录的处理人
 * （操作所代表的用户），没有已办记录时是当前用户。
 */
public class BizTaskCompleteListener implements BizTaskListener {

    private static Log logger = LogFactory.getLog(BizTaskCompleteListener.class);

    @Override
    public void handleTask(AgentTask agentTask, String eventName, Map<String, Object> params) {
        Object auditNumber = params.get("auditNumber");
        Object auditMessage = params.get("auditMessage");
        logger.info(String.format("task[%s] completed with [%s]", agentTask.getId(), auditNumber));
        List<HistoricTaskInstanceEntity> handled = Context.getCommandContext().getHistoricTaskInstanceEntityManager()
                .findByQueryFilters(new QFilter[]{new QFilter("id", "=", agentTask.getId())});
        // The user id falls back to the current user when the query returns no row or the first
        // row's assigneeid is null. A non-null assigneeid must be a Number for the cast below.
        Object operator = handled.isEmpty() ? null : handled.get(0).get("assigneeid");
        // The comment text is the decision, a colon and the opinion. For example, auditNumber
        // agree with no message gives "agree: ".
        Context.getCommandContext().getCommentEntityManager().add(agentTask.getId(), eventName,
                operator == null ? RequestContext.get().getCurrUserId() : ((Number) operator).longValue(), null,
                auditNumber + ": " + (auditMessage == null ? "" : auditMessage));
    }
}
