// Stand-in for the platform's per-user settings service: a key/value map per user, kept for the
// life of the host.
package kd.bos.servicehelper.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserConfigServiceHelper {

    private static final Map<String, String> SETTINGS = new ConcurrentHashMap<>();

    public static String getSetting(long userId, String key) {
        return SETTINGS.get(userId + "/" + key);
    }

    public static void setSetting(long userId, String key, String value) {
        SETTINGS.put(userId + "/" + key, value);
    }
}
