/*
 * Updates the data of an external process record, identified by the parameters' process id, and
 * reports the outcome as a ProcessApiResult. The record is first loaded through the command
 * context's InitiateProcessEntityManager. Records that are not business tasks are refused with a
 * "failed" result and an immediate return. Otherwise the update is passed to the manager.
 * Exceptions are logged and turned into a "failed" result, and both the success and exception
 * paths end with an operation-log entry.
 */
package kd.bos.workflow.task.cmd.process;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.InitiateProcessEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.InitiateProcessEntityManager;
import kd.bos.workflow.engine.process.ProcessApiResult;
import kd.bos.workflow.engine.process.UpdateProcessParams;

public class UpdateBizProcessCmd implements Command<ProcessApiResult>, Serializable {

    private static final long    serialVersionUID      = -1845026576700251459L;
    
    private static Log                       logger             = LogFactory.getLog(UpdateBizProcessCmd.class);
    
    // 流程参数
    private UpdateProcessParams updateProcessParams;

    public UpdateBizProcessCmd(UpdateProcessParams updateProcessParams) {
        this.updateProcessParams = updateProcessParams;
    }

    @Override
    public ProcessApiResult execute(CommandContext commandContext) {
       
        ProcessApiResult processApiResult = new ProcessApiResult();
        // The id is set before the try, so every outcome, including an exception, echoes the
        // requested process id.
        processApiResult.setId(updateProcessParams.getProcessId());
        MultiLangEnumBridge descBridge;
        try {
            InitiateProcessEntityManager initiateProcessEntityManager = commandContext.getEntityManager(InitiateProcessEntityManager.class);
            // 根据流程实例id获取任务实体对象
            InitiateProcessEntity entity = initiateProcessEntityManager.findById(updateProcessParams.getProcessId());
            // Internal processes are refused here. If findById yields null, the isBizTask call
            // throws, and the catch reports a failure with that exception's message. This early
            // return skips the operation log, so a refusal leaves no log entry.
            if (!entity.isBizTask()) {
                processApiResult.setResultMsg(ResManager.loadKDString("API接口不能更新苍穹内部流程数据。", "UpdateBizProcessCmd_3", "bos-wf-task"));
                //返回更新失败信息
                processApiResult.setStatus("failed");
                processApiResult.setId(updateProcessParams.getProcessId());
                return processApiResult;
            }
            // The whole parameter object goes to the manager, which applies whatever fields it
            // carries.
            initiateProcessEntityManager.updateInitiateProcess(updateProcessParams);
            //返回更新成功信息
            processApiResult.setStatus("success");
            processApiResult.setResultMsg(ResManager.loadKDString("更新外部流程成功。", "UpdateBizProcessCmd_0", "bos-wf-task"));
            // The success and failure descriptions reuse the create command's resource keys, so
            // the log shows the same localized texts for every command.
            descBridge = new MultiLangEnumBridge("操作成功。", "CreateBizProcessCmd_1", "bos-wf-task");
        } catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
            //返回更新失败信息
            processApiResult.setStatus("failed");
            // The exception message fills the %s slot of the localized failure text.
            processApiResult.setResultMsg(ResManager.loadKDString("更新外部流程数据失败，原因：%s", "UpdateBizProcessCmd_1", "bos-wf-task", e.getMessage()));
            descBridge = new MultiLangEnumBridge("操作失败。", "CreateBizProcessCmd_3", "bos-wf-task");
        }
        // 记录操作日志
        WfUtils.addOpLog("wf_myinitiateprocess", "updateBizProcess",
            new MultiLangEnumBridge("更新外部流程", "UpdateBizProcessCmd_2", "bos-wf-task") , descBridge);
        return processApiResult;
    }
}
