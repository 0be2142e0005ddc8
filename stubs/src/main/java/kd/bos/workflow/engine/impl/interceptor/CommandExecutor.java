// Stand-in for the workflow engine's command executor: runs a command in a command context bound to
// the thread. A command run inside another reuses the running context; the outermost command owns
// one database transaction and runs the close listeners before the context ends.
package kd.bos.workflow.engine.impl.interceptor;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;

public class CommandExecutor {

    private final ProcessEngineConfigurationImpl processEngineConfiguration;

    public CommandExecutor(ProcessEngineConfigurationImpl processEngineConfiguration) {
        this.processEngineConfiguration = processEngineConfiguration;
    }

    @SuppressWarnings("unchecked")
    public <T> T execute(Command<?> command) {
        CommandContext running = Context.getCommandContext();
        if (running != null) {
            return (T) command.execute(running);
        }
        CommandContext context = new CommandContext(processEngineConfiguration);
        Connection connection = DB.getConnection();
        Context.setCommandContext(context);
        boolean committed = false;
        try {
            synchronized (DB.class) {
                connection.setAutoCommit(false);
            }
            T result = (T) command.execute(context);
            context.closing();
            synchronized (DB.class) {
                connection.commit();
            }
            committed = true;
            return result;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            try {
                synchronized (DB.class) {
                    if (!committed) {
                        connection.rollback();
                    }
                    connection.setAutoCommit(true);
                }
            } catch (SQLException e) {
                committed = false;
            }
            Context.setCommandContext(null);
            if (committed) {
                context.closed();
            }
        }
    }
}
