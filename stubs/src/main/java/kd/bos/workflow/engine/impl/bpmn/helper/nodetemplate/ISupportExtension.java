// Stand-in for the workflow engine's marker of extensible node templates.
package kd.bos.workflow.engine.impl.bpmn.helper.nodetemplate;

public interface ISupportExtension {
}
