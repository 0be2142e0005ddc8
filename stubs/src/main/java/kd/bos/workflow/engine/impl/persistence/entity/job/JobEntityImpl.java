// Stand-in for the workflow engine's job entity implementation: the values of one job row by field
// name, of the entity type named at creation (which decides the table it is stored in). A new job
// is created with DEFAULT_RETRIES retries.
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps every job value in one mutable map keyed by lower-case field name, which the manager reads
 * and fills directly. The typed getters convert on read: ids parse through toString, absent
 * retries read as 0, and success is true only for "1" or "true".
 */
public class JobEntityImpl implements JobEntity {

    public static final int DEFAULT_RETRIES = 3;

    private final String dynObjTypeName;
    private final Map<String, Object> values = new HashMap<>();

    public JobEntityImpl(String dynObjTypeName) {
        this.dynObjTypeName = dynObjTypeName;
        values.put("state", JobStateEnum.CREATED.getNumber());
        values.put("retries", DEFAULT_RETRIES);
    }

    public String getDynObjTypeName() {
        return dynObjTypeName;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    private String text(String field) {
        Object value = values.get(field);
        return value == null ? null : value.toString();
    }

    private Long number(String field) {
        Object value = values.get(field);
        return value == null ? null : Long.valueOf(value.toString());
    }

    public Long getId() {
        return number("id");
    }

    public void setId(Long id) {
        values.put("id", id);
    }

    public String getJobHandlerType() {
        return text("jobhandlertype");
    }

    public void setJobHandlerType(String jobHandlerType) {
        values.put("jobhandlertype", jobHandlerType);
    }

    public String getJobHandlerConfiguration() {
        return text("jobhandlerconfiguration");
    }

    public void setJobHandlerConfiguration(String jobHandlerConfiguration) {
        values.put("jobhandlerconfiguration", jobHandlerConfiguration);
    }

    public Long getRootJobId() {
        return number("rootjobid");
    }

    public void setRootJobId(Long rootJobId) {
        values.put("rootjobid", rootJobId);
    }

    public int getRetries() {
        Long retries = number("retries");
        return retries == null ? 0 : retries.intValue();
    }

    public void setRetries(int retries) {
        values.put("retries", retries);
    }

    public String getState() {
        return text("state");
    }

    public void setState(String state) {
        values.put("state", state);
    }

    public boolean isSuccess() {
        return "1".equals(text("success")) || "true".equalsIgnoreCase(text("success"));
    }

    public String getExceptionMessage() {
        return text("exceptionmessage");
    }

    public void setExceptionMessage(String exceptionMessage) {
        values.put("exceptionmessage", exceptionMessage);
    }

    public String getExecutor() {
        return text("executor");
    }

    public String getBusinessKey() {
        return text("businesskey");
    }

    public void setBusinessKey(String businessKey) {
        values.put("businesskey", businessKey);
    }
}
