// Stand-in for the workflow engine's command: a unit of work run by the CommandExecutor.
package kd.bos.workflow.engine.impl.interceptor;

public interface Command<T> {

    T execute(CommandContext commandContext);
}
