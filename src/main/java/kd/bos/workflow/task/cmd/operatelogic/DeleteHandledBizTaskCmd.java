/*
 * Deletes handled (historic) business tasks one at a time and records a per-task outcome in the
 * inherited batch result. verifyTaskEntityExist loads the historic tasks for the requested ids
 * into hiTaskEntities and marks any id it cannot find as failed. handleTaskEntities must run after
 * it, since it walks that list and would fail on a null one. It then deletes each task with its
 * related rows, fires the task listeners and writes an operation log. Finally it builds a summary
 * message from the requested and counted totals.
 */
package kd.bos.workflow.task.cmd.operatelogic;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.taskmodel.ResultInfo;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.task.OperateResult;
import kd.bos.workflow.engine.task.TaskInfo;

/**
 * <p>
 * 删除已办任务命令
 * </p>
 */
public class DeleteHandledBizTaskCmd extends DeleteBizTaskCmd {
	/**
	 * Filled by verifyTaskEntityExist; holds only the requested tasks that still exist in history.
	 */
	protected List<HistoricTaskInstanceEntity> hiTaskEntities;

	/**
	 * Runs deletion, listener dispatch and logging in that order for one task. Any exception from
	 * any step becomes a failed ResultInfo carrying the stack trace, so one bad task does not stop
	 * the loop over the rest.
	 */
	protected ResultInfo handleTasks(CommandContext commandContext, TaskInfo taskInfo) {
		HistoricTaskInstanceEntity taskEntity = (HistoricTaskInstanceEntity) taskInfo;
		try {
			// delete data
			handleTaskInfo(commandContext, taskEntity);

			// 触发任务监听器
			dispatchTaskListener(taskEntity);

			// 记录操作日志
			addOperationLog(commandContext, taskEntity);

		} catch (Exception e) {
			String description = String.format("task[%s-%s] %s fail, reason[%s]", taskEntity.getId(),
					taskEntity.getBillNo(), taskOperation, WfUtils.getExceptionStacktrace(e));
			return new ResultInfo(false, description);
		}
		return new ResultInfo(true);
	}

	@Override
	public void handleTaskEntities(CommandContext commandContext) {
		// 按照任务处理
		Iterator<HistoricTaskInstanceEntity> hiTaskEntityIterator = hiTaskEntities.iterator();
		// Success and failure counts add to whatever verifyTaskEntityExist already counted for
		// missing ids.
		while (hiTaskEntityIterator.hasNext()) {
			HistoricTaskInstanceEntity taskEntity = hiTaskEntityIterator.next();
			ResultInfo resultInfo = handleTasks(commandContext, taskEntity);
			if (resultInfo.isSuccess()) {
				batchOperateResult.setSucessCount(batchOperateResult.getSucessCount() + 1);
				batchOperateResult.getOperateResults().add(new OperateResult(taskOperation, "success",
						"", taskEntity.getId(), taskEntity.getBillNo()));
			} else {
				batchOperateResult.setFailedCount(batchOperateResult.getFailedCount() + 1);
				batchOperateResult.getOperateResults()
						.add(new OperateResult(taskOperation, "failed", resultInfo.getDescription(),
								taskEntity.getId(), taskEntity.getBillNo()));

			}
		}
		// The total is the number of requested ids, not of found tasks. For example, 3 requested,
		// 1 missing and 2 deleted gives total 3, success 2, failed 1.
		batchOperateResult.setValidateMsg(String.format(
				ResManager.loadKDString("%1$s%2$s条任务，成功%3$s条，失败%4$s条。", "DeleteTaskCmd_0",
						"bos-wf-engine", new Object[0]),
				taskOperation, null == taskIds ? 0 : taskIds.size(), batchOperateResult.getSucessCount(),
				batchOperateResult.getFailedCount()));
	}

	public void verifyTaskEntityExist(CommandContext commandContext) {
		HistoricTaskInstanceEntityManager historicTaskInstanceEntityManager = commandContext
				.getHistoricTaskInstanceEntityManager();
		hiTaskEntities = historicTaskInstanceEntityManager
				.findByQueryFilters(new QFilter[] { new QFilter("id", "in", taskIds) });
		// When every requested id was found, there is nothing to mark as missing.
		if (hiTaskEntities == null || hiTaskEntities.size() == taskIds.size()) {
			return;
		}
		// Works on a copy so the requested id list is left unchanged. Example: requested [1,2,3]
		// and found 1 and 3 leaves [2].
		List<Long> tIds = new ArrayList<>(taskIds);
		for (HistoricTaskInstanceEntity taskEntity : hiTaskEntities) {
			tIds.remove(taskEntity.getId());
		}
		for (Long tId : tIds) {
			batchOperateResult.setFailedCount(batchOperateResult.getFailedCount() + 1);
			String msg = String.format(
					ResManager.loadKDString("任务[%s]可能已经被处理完成。", "DeleteTaskCmd_5",
							"bos-wf-engine", new Object[0]),
					tId);
			// A missing task has no loaded row, so its bill number is recorded as empty.
			batchOperateResult.getOperateResults().add(new OperateResult(taskOperation, "failed", msg, tId, ""));
		}
	}

	/**
	 * 处理任务对象
	 *
	 * @param commandContext
	 * @param taskEntity
	 */
	private void handleTaskInfo(CommandContext commandContext, HistoricTaskInstanceEntity taskEntity) {

		TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
		// Removes the task entity first, then the rows keyed by its id: comments from both comment
		// stores, rule-task relations and handle logs.
		taskHelper.deleteTaskEntity(taskEntity, "deleteTaskApi[taskmodel]", true, false);

		Long taskId = taskEntity.getId();
		commandContext.getTrdCommentEntityManager().delete(taskId);
		commandContext.getCommentEntityManager().deleteCommentsByTaskId(taskId);
		// One filter on the taskid column is shared by the last two deletes.
		QFilter[] filters = {new QFilter("taskid", "=", taskId)};
		commandContext.getRuleTaskRelationEntityManager().deleteByFilters(filters);
		commandContext.getTaskHandleLogEntityManager().deleteByFilters(filters);
	}

}
