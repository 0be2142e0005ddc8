// Stand-in for the workflow engine's context: the command context bound to the running thread.
package kd.bos.workflow.engine.impl.context;

import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class Context {

    private static final ThreadLocal<CommandContext> COMMAND_CONTEXT = new ThreadLocal<>();

    public static CommandContext getCommandContext() {
        return COMMAND_CONTEXT.get();
    }

    public static void setCommandContext(CommandContext commandContext) {
        if (commandContext == null) {
            COMMAND_CONTEXT.remove();
        } else {
            COMMAND_CONTEXT.set(commandContext);
        }
    }

    public static ProcessEngineConfigurationImpl getProcessEngineConfiguration() {
        CommandContext commandContext = getCommandContext();
        return commandContext == null ? ProcessEngineConfigurationImpl.getInstance() : commandContext.getProcessEngineConfiguration();
    }
}
