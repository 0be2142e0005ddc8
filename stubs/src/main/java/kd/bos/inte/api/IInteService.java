// Stand-in for the platform's internationalisation service: a user's date and time formats.
package kd.bos.inte.api;

import java.util.Map;

public interface IInteService {

    String getDateFormat(Long userId);

    Map<String, Object> getTimeFormat(Long userId);
}
