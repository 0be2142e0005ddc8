// Part of the host stand-in: boots the stand-in platform (the database with both schemas, the
// engine configuration with the module's registrations) and binds request arguments.
package kd.bos.boot;

import java.lang.reflect.Type;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;

public class Host {

    private static boolean booted;

    public static synchronized void boot() {
        if (booted) {
            return;
        }
        booted = true;
        DB.getConnection();
    }

    /** Binds one JSON argument to a parameter type. */
    public static Object bind(Object arg, Type type) {
        if (type == TaskEntity.class && arg instanceof Number) {
            // a task id stands for the to-do task it loads (null when there is none)
            return new TaskEntityManager().findById(((Number) arg).longValue());
        }
        return arg == null ? null : JSON.parseObject(JSON.toJSONString(arg), type);
    }
}
