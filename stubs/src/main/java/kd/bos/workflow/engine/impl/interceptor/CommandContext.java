// Stand-in for the workflow engine's command context: bound to the thread while a command runs,
// gives the entity managers and the message service, and runs its close listeners at the end.
package kd.bos.workflow.engine.impl.interceptor;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.TableEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.msg.MessageService;

/**
 * Holds the engine configuration and a list of close listeners. Entity-manager and message-service
 * lookups go to that configuration. The task, handled-task and table managers are built anew on
 * each call, each table one named by a fixed entity number.
 */
public class CommandContext {

    private final ProcessEngineConfigurationImpl processEngineConfiguration;
    private final List<CommandContextCloseListener> closeListeners = new ArrayList<>();

    public CommandContext(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
    }

    public ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
        return processEngineConfiguration;
    }

    public void addCloseListener(CommandContextCloseListener listener) {
        closeListeners.add(listener);
    }

    /** Runs the close listeners, also those that closing listeners add. */
    void closing() {
        for (int i = 0; i < closeListeners.size(); i++) {
            closeListeners.get(i).closing(this);
        }
    }

    void closed() {
        for (int i = 0; i < closeListeners.size(); i++) {
            closeListeners.get(i).closed(this);
        }
    }

    public <T> T getEntityManager(Class<T> managerClass) {
        return processEngineConfiguration.getEntityManager(managerClass);
    }

    public Object getEntityManagerByEntityNumber(String entityNumber) {
        return processEngineConfiguration.getEntityManagerByEntityNumber(entityNumber);
    }

    public TaskEntityManager getTaskEntityManager() {
        return new TaskEntityManager();
    }

    public HistoricTaskInstanceEntityManager getHistoricTaskInstanceEntityManager() {
        return new HistoricTaskInstanceEntityManager();
    }

    public TableEntityManager getCommentEntityManager() {
        return new TableEntityManager("wf_comment");
    }

    public TableEntityManager getTrdCommentEntityManager() {
        return new TableEntityManager("wf_trdcomment");
    }

    public TableEntityManager getRuleTaskRelationEntityManager() {
        return new TableEntityManager("wf_ruletaskrelation");
    }

    public TableEntityManager getTaskHandleLogEntityManager() {
        return new TableEntityManager("wf_taskhandlelog");
    }

    public MessageService getMessageService() {
        return processEngineConfiguration.getMessageService();
    }
}
