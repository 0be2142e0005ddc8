/*
 * Factory methods that each return a new ErrorCode, pairing a fixed code string with a message
 * template. The caller fills the template's %s slots in the order given in each method's comment.
 * Every template except commonError's is loaded through ResManager under this project key.
 */
package kd.bos.workflow.task.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 任务模型操作的错误码
 */
public class TaskErrorCode {

    /**
     * The resource project passed to every ResManager lookup here.
     */
    private static final String PROJECT = "bos-wf-task";

    /** 参数：操作、说明 */
    public static ErrorCode taskOperateDuplicationError() {
        return new ErrorCode("bos.wf.task.operateDuplication", ResManager.loadKDString("操作[%s]：%s", "TaskErrorCode_0", PROJECT));
    }

    /** 参数：操作 */
    public static ErrorCode taskOperationPluginNotExsitError() {
        return new ErrorCode("bos.wf.task.pluginNotExist", ResManager.loadKDString("操作[%s]的主逻辑插件不存在。", "TaskErrorCode_1", PROJECT));
    }

    /** 参数：原因（原样） */
    public static ErrorCode commonError() {
        // The template is just "%s", so the caller's text is the whole message, with no resource
        // lookup.
        return new ErrorCode("bos.wf.task.common", "%s");
    }

    /** 参数：操作、任务ID、原因 */
    public static ErrorCode verifyNotPassError() {
        return new ErrorCode("bos.wf.task.verifyNotPass", ResManager.loadKDString("操作[%s]任务[%s]校验不通过：%s", "TaskErrorCode_2", PROJECT));
    }

    /**
     * Has no placeholders, so it takes no message arguments.
     */
    public static ErrorCode parseTaskModelError() {
        return new ErrorCode("bos.wf.task.parseTaskModel", ResManager.loadKDString("任务操作参数类型不匹配。", "TaskErrorCode_3", PROJECT));
    }

    /** 参数：任务模型编码 */
    public static ErrorCode notFindModelDefinitionError() {
        return new ErrorCode("bos.wf.task.modelNotFound", ResManager.loadKDString("任务模型[%s]不存在。", "TaskErrorCode_4", PROJECT));
    }
}
