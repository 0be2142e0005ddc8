// Stand-in for the platform's internationalisation helper: a user's format settings.
package kd.bos.servicehelper.inte;

import java.util.HashMap;
import java.util.Map;

import kd.bos.inte.api.IInteService;
import kd.bos.service.ServiceFactory;

public class InteServiceHelper {

    public static Map<String, Object> getUserFormat(Long userId) {
        IInteService service = ServiceFactory.getService(IInteService.class);
        Map<String, Object> format = new HashMap<>(service.getTimeFormat(userId));
        format.put("dateFormat", service.getDateFormat(userId));
        return format;
    }
}
