// Stand-in for the workflow engine's participant setting entry: type user (value is a user id) or starter (the task's starter).
package kd.bos.workflow.engine.impl.persistence.entity.management;

public class ParticipantModelEntityImpl {

    private String type;
    private String value;
    private String name;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
