// Stand-in for the workflow engine's cache helper: in-memory marks of requests being executed, the
// per-user daily batch-remind counter and the per-user click-rate limit of an action.
package kd.bos.workflow.engine.impl.cache;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;

public class WfCacheHelper {

    private static final Set<String> EXECUTING = ConcurrentHashMap.newKeySet();
    private static final Map<String, Integer> REMIND_COUNTS = new ConcurrentHashMap<>();
    private static final Map<String, List<Long>> CLICKS = new ConcurrentHashMap<>();

    /** 1 when the mark is taken now, 0 when it is already held. */
    public static long putCurrentExecuteBySceneAndKey(String key) {
        return EXECUTING.add(key) ? 1 : 0;
    }

    public static void removeCurrentExecuteBySceneAndKey(String key) {
        EXECUTING.remove(key);
    }

    /** The user's batch reminds of today. */
    public static int getBatchRemindCount(String userId) {
        return REMIND_COUNTS.getOrDefault(LocalDate.now() + "/" + userId, 0);
    }

    public static void incrementBatchRemindCount(String userId) {
        REMIND_COUNTS.merge(LocalDate.now() + "/" + userId, 1, Integer::sum);
    }

    /**
     * Null when the current user may click the action now; else the refusal: the last click is
     * younger than intervalMillis, or maxClicks clicks fall within the last periodMillis.
     */
    public static String checkClickRateLimit(String key, int maxClicks, long periodMillis, long intervalMillis, String actionName) {
        long now = System.currentTimeMillis();
        List<Long> clicks = CLICKS.getOrDefault(RequestContext.get().getUserId() + "/" + key, new ArrayList<>());
        synchronized (clicks) {
            if (!clicks.isEmpty() && now - clicks.get(clicks.size() - 1) < intervalMillis) {
                return String.format(ResManager.loadKDString("%1$s操作过于频繁，请%2$s秒后再试。", "WfCacheHelper_1", "bos-wf-engine"),
                        actionName, (intervalMillis - (now - clicks.get(clicks.size() - 1)) + 999) / 1000);
            }
            if (clicks.stream().filter(time -> now - time < periodMillis).count() >= maxClicks) {
                return String.format(ResManager.loadKDString("%1$s操作过于频繁，%2$s秒内最多操作%3$s次。", "WfCacheHelper_2", "bos-wf-engine"),
                        actionName, periodMillis / 1000, maxClicks);
            }
        }
        return null;
    }

    /** Records a click of the current user on the action. */
    public static void addClickTimeMillis(String key) {
        List<Long> clicks = CLICKS.computeIfAbsent(RequestContext.get().getUserId() + "/" + key, k -> new ArrayList<>());
        synchronized (clicks) {
            clicks.add(System.currentTimeMillis());
        }
    }
}
