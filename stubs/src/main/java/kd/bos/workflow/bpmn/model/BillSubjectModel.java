// Stand-in for the workflow model's subject mapping: a subject text for an entity, in which {businessKey} and {entityNumber} are replaced.
package kd.bos.workflow.bpmn.model;

public class BillSubjectModel {

    private String entityNumber;
    private String subject;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

}
