// Stand-in for the workflow engine's persisted entity: anything with an id.
package kd.bos.workflow.engine.impl.persistence.entity;

public interface Entity {

    Long getId();

    void setId(Long id);
}
