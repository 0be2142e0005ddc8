// Stand-in for the platform's workflow database utilities: runs a statement once per parameter row
// on the one H2 database.
package kd.bos.workflow.engine;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class WfDBUtils {

    public static void executeBatch(String sql, List<Object[]> params, int batchSize) {
        for (Object[] row : params) {
            DB.update(sql, row);
        }
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> params, Integer batchSize) {
        executeBatch(sql, params, batchSize);
    }
}
