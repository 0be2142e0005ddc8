// Stand-in for the workflow engine's service base class: a service runs its commands through the
// configuration's command executor.
package kd.bos.workflow.engine.impl;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;

public class ServiceImpl {

    protected ProcessEngineConfigurationImpl processEngineConfiguration;
    protected CommandExecutor commandExecutor;

    public ServiceImpl() {
        this(ProcessEngineConfigurationImpl.getInstance());
    }

    public ServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
        this.commandExecutor = processEngineConfiguration.getCommandExecutor();
    }

    public CommandExecutor getCommandExecutor() {
        return commandExecutor;
    }
}
