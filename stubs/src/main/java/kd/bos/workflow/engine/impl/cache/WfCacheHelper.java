// Stand-in for the workflow engine's cache helper: in-memory marks of requests being executed.
package kd.bos.workflow.engine.impl.cache;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class WfCacheHelper {

    private static final Set<String> EXECUTING = ConcurrentHashMap.newKeySet();

    /** 1 when the mark is taken now, 0 when it is already held. */
    public static long putCurrentExecuteBySceneAndKey(String key) {
        return EXECUTING.add(key) ? 1 : 0;
    }

    public static void removeCurrentExecuteBySceneAndKey(String key) {
        EXECUTING.remove(key);
    }
}
