// Stand-in for the workflow model's marker of nodes that send messages.
package kd.bos.workflow.bpmn.model;

import java.util.List;

public interface IMessageSupport {

    List<MessageSendModel> getInMsg();

    List<MessageSendModel> getOutMsg();
}
