// Stand-in for the platform's business type of a task (number and name).
package kd.bos.workflow.engine.task;

public class BizType implements java.io.Serializable {

    private String number;
    private String name;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BizType() {
    }

    public BizType(String number, String name) {
        this.number = number;
        this.name = name;
    }
}
