// Stand-in for the workflow engine's job entity: a unit of asynchronous work kept as a row of a job
// table, its values keyed by field name (the fields of the manager's getSelectFields()).
package kd.bos.workflow.engine.impl.persistence.entity.job;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface JobEntity extends Entity {

    /** The values by field name; copying them copies the job. */
    Map<String, Object> getValues();

    String getJobHandlerType();

    void setJobHandlerType(String jobHandlerType);

    String getJobHandlerConfiguration();

    void setJobHandlerConfiguration(String jobHandlerConfiguration);

    Long getRootJobId();

    void setRootJobId(Long rootJobId);

    int getRetries();

    void setRetries(int retries);

    String getState();

    void setState(String state);

    boolean isSuccess();

    String getExceptionMessage();

    void setExceptionMessage(String exceptionMessage);

    String getExecutor();

    String getBusinessKey();

    void setBusinessKey(String businessKey);
}
