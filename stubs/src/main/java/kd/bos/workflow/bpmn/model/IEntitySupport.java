// Stand-in for the workflow model's marker of nodes bound to an entity.
package kd.bos.workflow.bpmn.model;

public interface IEntitySupport {

    String getEntityNumber();
}
