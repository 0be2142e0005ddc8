package kd.bos.workflow.task.listeners.buidin;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.task.listeners.BizTaskListener;

/**
 * 内置的业务任务完成监听器：记录处理人的审批意见（决策与意见）。
 */
public class BizTaskCompleteListener implements BizTaskListener {

    private static Log logger = LogFactory.getLog(BizTaskCompleteListener.class);

    @Override
    public void handleTask(AgentTask agentTask, String eventName, Map<String, Object> params) {
        Object auditNumber = params.get("auditNumber");
        Object auditMessage = params.get("auditMessage");
        logger.info(String.format("task[%s] completed with [%s]", agentTask.getId(), auditNumber));
        Context.getCommandContext().getCommentEntityManager().add(agentTask.getId(), eventName,
                RequestContext.get().getCurrUserId(), null,
                auditNumber + ": " + (auditMessage == null ? "" : auditMessage));
    }
}
