// Stand-in for the platform's verification result: success, a description and data.
package kd.bos.workflow.engine.impl.cmd.task.taskmodel;

import java.util.HashMap;
import java.util.Map;

public class ResultInfo {

    private final boolean success;
    private String description;
    private Map<String, Object> data = new HashMap<>();

    public ResultInfo(boolean success) {
        this.success = success;
    }

    public ResultInfo(boolean success, String description) {
        this.success = success;
        this.description = description;
    }

    public ResultInfo(boolean success, String description, Map<String, Object> data) {
        this(success, description);
        if (data != null) {
            this.data = data;
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
