// Stand-in for the platform's message-service cache: values the message service keeps per key;
// the sign of outbound task models is evicted when task models change.
package kd.bos.message.channel.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MsgServiceCacheHelper {

    static final String OUTER_TASKMODEL_SIGN = "outerTaskModelDefintionSign";
    static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    public static void removeOuterTaskModelDefintionSign() {
        CACHE.remove(OUTER_TASKMODEL_SIGN);
    }
}
