// Stand-in for the workflow engine's command-context close listener: closing runs while the
// context is still the current one, before its transaction ends; closed runs after the commit.
package kd.bos.workflow.engine.impl.interceptor;

public interface CommandContextCloseListener {

    void closing(CommandContext commandContext);

    default void closed(CommandContext commandContext) {
    }
}
