/*
 * A bean filled by fastjson from one entry of a model's operates array. Its operation is compared
 * with TaskOperation.getValue to find that operation's main logic plugin class name.
 */
package kd.bos.workflow.task.model;

/**
 * 任务模型的操作定义：操作及其主逻辑插件（类名）。
 */
public class BizTaskOperate {

    private String operation;
    private String operateMainLogicPlugin;

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getOperateMainLogicPlugin() {
        return operateMainLogicPlugin;
    }

    public void setOperateMainLogicPlugin(String operateMainLogicPlugin) {
        this.operateMainLogicPlugin = operateMainLogicPlugin;
    }
}
