// Stand-in for the workflow engine's configuration: one instance per host, handed to the
// module's services. Holds the command executor, the entity managers (the host's own, and the
// module's registered as entitymanager.<interface or entity number>=<implementation>), the
// calculators and the message service.
package kd.bos.workflow.engine.impl.cfg;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.boot.ModuleRegistry;
import kd.bos.workflow.engine.impl.calculator.BillSubjectCalculator;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.interceptor.DelegateInterceptor;
import kd.bos.workflow.engine.impl.persistence.entity.history.InitiateProcessEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.AsyncJobEntityManagerImpl;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.msg.MessageService;

public class ProcessEngineConfigurationImpl {

    private static ProcessEngineConfigurationImpl instance;

    private final CommandExecutor commandExecutor = new CommandExecutor(this);
    private final Map<String, Object> entityManagers = new ConcurrentHashMap<>();
    private final MessageService messageService = new MessageService();
    private final BillSubjectCalculator billSubjectCalculator = new BillSubjectCalculator();
    private final ParticipantCalculator participantCalculator = new ParticipantCalculator();
    private final DelegateInterceptor delegateInterceptor = new DelegateInterceptor();
    private final TaskHelper taskHelper = new TaskHelper();

    public ProcessEngineConfigurationImpl() {
        putEntityManager(InitiateProcessEntityManager.class.getName(), new InitiateProcessEntityManager());
        putEntityManager("wf_job", new AsyncJobEntityManagerImpl(this));
    }

    public static synchronized ProcessEngineConfigurationImpl getInstance() {
        if (instance == null) {
            instance = new ProcessEngineConfigurationImpl();
        }
        return instance;
    }

    public CommandExecutor getCommandExecutor() {
        return commandExecutor;
    }

    /** The stand-in evaluates no expressions (business tasks have no due-date expression). */
    public Object getExpressionManager() {
        return null;
    }

    public BillSubjectCalculator getBillSubjectCalculator() {
        return billSubjectCalculator;
    }

    public ParticipantCalculator getParticipantCalculator() {
        return participantCalculator;
    }

    public DelegateInterceptor getDelegateInterceptor() {
        return delegateInterceptor;
    }

    public TaskHelper getTaskHelper() {
        return taskHelper;
    }

    public MessageService getMessageService() {
        return messageService;
    }

    /** Registers an entity manager under an interface name or an entity number. */
    public void putEntityManager(String key, Object entityManager) {
        entityManagers.put(key, entityManager);
    }

    /** The manager registered under the key (host's own, or the module's, created at first use). */
    public synchronized Object getEntityManagerByKey(String key) {
        Object manager = entityManagers.get(key);
        if (manager == null) {
            String impl = ModuleRegistry.get("entitymanager." + key);
            if (impl != null) {
                manager = ModuleRegistry.create(impl, this);
                entityManagers.put(key, manager);
            }
        }
        return manager;
    }

    @SuppressWarnings("unchecked")
    public <T> T getEntityManager(Class<T> managerClass) {
        Object manager = getEntityManagerByKey(managerClass.getName());
        if (manager == null) {
            for (String key : ModuleRegistry.byPrefix("entitymanager.").keySet()) {
                Object candidate = getEntityManagerByKey(key);
                if (managerClass.isInstance(candidate)) {
                    return (T) candidate;
                }
            }
        }
        return (T) manager;
    }

    public Object getEntityManagerByEntityNumber(String entityNumber) {
        return getEntityManagerByKey(entityNumber);
    }
}
