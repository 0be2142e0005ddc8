/*
 * Retries task jobs after the operation's transaction ends: it collects the primary keys of the
 * selected rows, passes them to the message log service, and reports success or failure through
 * the operation result. The service is looked up on first use and then reused for the life of the
 * plugin instance.
 */
package kd.bos.workflow.task.plugin.job;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.workflow.service.IWorkflowCoreService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.task.service.MessageLogService;

public class TaskJobRetryOperationPlugin extends AbstractOperationServicePlugIn {

    private MessageLogService messageLogService = null;

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        retryJob(e);
    }

    private void retryJob(AfterOperationArgs e) {
        // get select
        List<ExtendedDataEntity> rows = e.getSelectedRows();
        // With no selection the method returns without touching the operation result.
        if (rows == null || rows.size() <= 0) {
            return;
        }
        // retry
        List<Long> taskJobIds = new ArrayList<>(rows.size());
        try {
            for (ExtendedDataEntity row : rows) {
                // The primary key is cast to Long; a key of another type throws here and is
                // reported as a failed retry by the catch below.
                taskJobIds.add((Long) row.getBillPkId());
            }
            getMessageLogService().retryTaskJobByIds(taskJobIds);
            getOperationResult().setSuccess(true);
            getOperationResult().setMessage(ResManager.loadKDString("重试执行成功。", "TaskJobListPlugin_3", "bos-wf-task"));
        }catch (Exception ex) {
            getOperationResult().setSuccess(false);
            getOperationResult().setMessage(ResManager.loadKDString("重试执行失败。", "TaskJobListPlugin_2", "bos-wf-task"));
        }
    }

    private MessageLogService getMessageLogService() {
        // The service is fetched through the factory on first use only.
        if (messageLogService == null) {
            messageLogService = ServiceFactory.getService(IWorkflowCoreService.class).getService(MessageLogService.class);
        }
        return messageLogService;
    }
}
