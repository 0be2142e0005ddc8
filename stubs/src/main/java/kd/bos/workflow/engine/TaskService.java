// Stand-in for the workflow engine's task service: the process assistant's (mobile task lists')
// queries and actions over the task tables (kd.bos.workflow.engine.impl.TaskServiceImpl).
package kd.bos.workflow.engine;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.TaskInfo;

public interface TaskService {

    Map<String, Integer> getTaskCountForProcessAssistant(String userId);

    List<Map<String, Object>> getTaskForProcessAssistant(long userId, int start, int pageSize, String searchValue, String searchTime,
            String searchBill, boolean batchApprove, String beginDate, String endDate, String priority);

    List<Map<String, Object>> getHandledTaskForProcessAssistant(long userId, int start, int pageSize, String searchValue, String searchTime,
            String searchBill, String beginDate, String endDate);

    List<Map<String, Object>> getApplyTaskForProcessAssistant(long userId, int start, int pageSize, String searchValue, String searchTime,
            String searchBill, String beginDate, String endDate);

    List<Map<String, Object>> getApplyedTaskForProcessAssistant(long userId, int start, int pageSize, String searchValue, String searchTime,
            String searchBill, String beginDate, String endDate, String priority);

    List<Map<String, Object>> getProcessAssistantData(ProcessDataEntityQueryParams params);

    long getTaskCenterDataCount(ProcessDataEntityQueryParams params, String unused);

    List<Map<String, Object>> processAssisantGetEntityNumbers(Long userId, String pageKey);

    List<TaskInfo> getTasksByIdsBatchCmd(List<Long> taskIds, String unused);

    TaskInfo findTaskByIdAndType(Long taskId, String type);

    String updateBillAndCompleteForBatch(String taskIds, ILocaleString opinion);

    /** As above, with the decision's variables (auditType approve/reject, auditNumber); the reply lists the failures in failList. */
    String updateBillAndCompleteForBatch(String taskIds, ILocaleString opinion, Map<String, Object> variables);

    /** Brings the user's folder-rule relations of the tasks (t_wf_rtrelation) in step with the tasks' marks. */
    void syncFolderRulesForTasks(Long userId, List<Long> taskIds);

    /** Reminds the handlers of the open tasks of each process instance; one result per instance. */
    BatchOperateResult taskReminders(Long[] processInstanceIds, ILocaleString message);
}
