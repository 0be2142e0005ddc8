// Stand-in for the platform's transaction handle: close() commits what was done since
// TX.requiresNew(), or undoes it after markRollback().
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {

    private final Connection connection = DB.getConnection();
    private final boolean outermost;
    private Savepoint savepoint;
    private boolean rollback;

    TXHandle() {
        synchronized (DB.class) {
            try {
                outermost = connection.getAutoCommit();
                if (outermost) {
                    connection.setAutoCommit(false);
                } else {
                    // A nested handle only sets a savepoint, so its committed work still ends with
                    // the outer transaction; the platform's requiresNew runs an independent one.
                    savepoint = connection.setSavepoint();
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        synchronized (DB.class) {
            try {
                if (outermost) {
                    if (rollback) {
                        connection.rollback();
                    } else {
                        connection.commit();
                    }
                    connection.setAutoCommit(true);
                } else if (rollback) {
                    connection.rollback(savepoint);
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
