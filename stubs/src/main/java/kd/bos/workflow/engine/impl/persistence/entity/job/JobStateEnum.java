// Stand-in for the workflow engine's job states, stored in the job tables' fstate column.
package kd.bos.workflow.engine.impl.persistence.entity.job;

public enum JobStateEnum {

    CREATED("created"), EXECUTING("executing"), COMPLETED("completed"), ERRORED("errored");

    private final String number;

    JobStateEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
