// Stand-in for the platform's micro-service factory: the internationalisation service only.
package kd.bos.service;

import java.util.Collections;
import java.util.Map;

import kd.bos.inte.api.IInteService;

public class ServiceFactory {

    private static final IInteService INTE = new IInteService() {
        // Every user gets the same fixed date and time formats here, whatever the userId; the
        // platform's service returns each user's own settings.
        public String getDateFormat(Long userId) {
            return "yyyy-MM-dd";
        }

        public Map<String, Object> getTimeFormat(Long userId) {
            return Collections.singletonMap("timeFormat", "HH:mm:ss");
        }
    };

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        return serviceClass == IInteService.class ? (T) INTE : null;
    }
}
