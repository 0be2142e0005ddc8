// Stand-in for the platform's date formats of the user's time zone (the JVM's zone here).
package kd.bos.service;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class KDDateFormatUtils {

    public static DateFormat getUserZoneDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
}
