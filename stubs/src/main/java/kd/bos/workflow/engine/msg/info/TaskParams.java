// Stand-in for the platform's body of the create-task API: the same fields as TaskEntityInfo,
// converted to one.
package kd.bos.workflow.engine.msg.info;

import com.alibaba.fastjson.JSON;

public class TaskParams extends TaskEntityInfo {

    private static final long serialVersionUID = 1L;

    public TaskEntityInfo convert2TaskEntityInfo() {
        return JSON.parseObject(JSON.toJSONString(this), TaskEntityInfo.class);
    }
}
