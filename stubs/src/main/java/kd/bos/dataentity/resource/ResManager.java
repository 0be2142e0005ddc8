// Stand-in for the platform's multi-language resources: the text is its own translation;
// it is formatted only when arguments are given.
package kd.bos.dataentity.resource;

public class ResManager {

    public static kd.bos.dataentity.entity.LocaleString getLocaleString(String text, String key, String project) {
        return new kd.bos.dataentity.entity.LocaleString(text);
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
