// Stand-in for the platform's format factory: the pattern of a format kind.
package kd.bos.entity.format;

public class FormatFactory {

    public static String get(FormatTypes type) {
        return type == FormatTypes.Date ? "yyyy-MM-dd" : "HH:mm:ss";
    }
}
