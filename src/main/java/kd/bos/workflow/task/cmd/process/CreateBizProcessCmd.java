/*
 * Creates an external process record through the command context's InitiateProcessEntityManager
 * and reports the outcome as a ProcessApiResult instead of throwing. Any exception during
 * insertion is logged and turned into a "failed" result, so callers must read the status rather
 * than rely on exceptions. On both the success and failure paths, an operation-log entry for the
 * create action is written after the try block, with a success or failure description.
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
import kd.bos.workflow.engine.process.CreateProcessParams;
import kd.bos.workflow.engine.process.ProcessApiResult;

public class CreateBizProcessCmd implements Command<ProcessApiResult>, Serializable {
    private static final long  serialVersionUID = -1845026576700251458L;

    private static Log  logger        = LogFactory.getLog(CreateBizProcessCmd.class);

    // 流程参数
    private CreateProcessParams createProcessParams;

    public CreateBizProcessCmd(CreateProcessParams createProcessParams) {
        this.createProcessParams = createProcessParams;
    }

    @Override
    public ProcessApiResult execute(CommandContext commandContext) {
       
        ProcessApiResult processApiResult = new ProcessApiResult();
        MultiLangEnumBridge descBridge;
        try {
            // The manager comes from the command context passed in by the engine, and the id of
            // the entity it inserts becomes the result id.
            InitiateProcessEntityManager initiateProcessEntityManager = commandContext.getEntityManager(InitiateProcessEntityManager.class);
            InitiateProcessEntity entity = initiateProcessEntityManager.insertInitiateProcess(createProcessParams);
            //返回创建成功信息,流程ID
            processApiResult.setId(entity.getId());
            processApiResult.setStatus("success");
            processApiResult.setResultMsg(ResManager.loadKDString("创建外部流程成功。", "CreateBizProcessCmd_0", "bos-wf-task"));
            // The description is assigned in both the try and catch branches, so it is always set
            // before the operation-log call below.
            descBridge = new MultiLangEnumBridge("操作成功。", "CreateBizProcessCmd_1", "bos-wf-task");
        } catch (Exception e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
            // When creation fails there is no inserted entity, so the result echoes back the
            // process id the caller supplied in the parameters.
            processApiResult.setId(createProcessParams.getProcessId());
            processApiResult.setStatus("failed");
            // The exception message fills the %s slot, so the caller sees the localized failure
            // text followed by the cause.
            processApiResult.setResultMsg(ResManager.loadKDString("创建外部流程失败，原因：%s", "CreateBizProcessCmd_2", "bos-wf-task", e.getMessage()));
            descBridge = new MultiLangEnumBridge("操作失败。", "CreateBizProcessCmd_3", "bos-wf-task");
        }
        // 记录操作日志
        WfUtils.addOpLog("wf_myinitiateprocess", "createBizProcess",
            new MultiLangEnumBridge("创建外部流程", "CreateBizProcessCmd_4", "bos-wf-task") , descBridge);
        return processApiResult;
    }
}
