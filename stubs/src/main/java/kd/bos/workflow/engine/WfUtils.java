// Stand-in for the platform's workflow utilities: the members the module calls.
package kd.bos.workflow.engine;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;

public class WfUtils {

    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return ((String) value).trim().isEmpty();
        }
        if (value instanceof Long) {
            return (Long) value == 0L;
        }
        if (value instanceof Map) {
            return isEmptyForMap((Map<?, ?>) value);
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        return value.toString().trim().isEmpty();
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    public static boolean isEmptyForCollection(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmptyForCollection(Collection<?> collection) {
        return !isEmptyForCollection(collection);
    }

    /** A map is empty when it has no entry with a non-blank value. */
    public static boolean isEmptyForMap(Map<?, ?> map) {
        if (map == null) {
            return true;
        }
        for (Object value : map.values()) {
            if (value != null && !value.toString().trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotEmptyForMap(Map<?, ?> map) {
        return !isEmptyForMap(map);
    }

    public static boolean isNullObject(Object value) {
        return value == null;
    }

    public static java.util.Date now() {
        return new java.util.Date();
    }

    /** The user's date-time format (false) or date format (true); the user's zone is the JVM's. */
    public static java.text.SimpleDateFormat getUserDateFormat(boolean dateOnly) {
        return new java.text.SimpleDateFormat(dateOnly ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss");
    }

    public static String parseToUserZoneDateString(java.util.Date date) {
        return date == null ? "" : getUserDateFormat(false).format(date);
    }

    public static java.util.Date getUserZoneDate(java.util.Date date) {
        return date;
    }

    /** A multi-language value holding the text (stored as its text). */
    public static kd.bos.dataentity.entity.ILocaleString getMultiLangValue(String value) {
        return new kd.bos.dataentity.entity.LocaleString(value);
    }

    public static String getExceptionStacktrace(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static String listToString(List<?> list, String separator) {
        StringBuilder text = new StringBuilder();
        for (Object item : list) {
            text.append(text.length() == 0 ? "" : separator).append(item);
        }
        return text.toString();
    }

    /** Writes an operation-log row (table t_bos_operationlog). */
    public static void addOpLog(String entityNumber, String opKey, Object opName, Object opDescription) {
        DB.update("insert into t_bos_operationlog(fid, fuserid, fentitynumber, fopkey, fopname, fopdescription, fcreatedate) values (?, ?, ?, ?, ?, ?, now())",
                DB.genLongId("t_bos_operationlog"), RequestContext.get().getCurrUserId(), entityNumber, opKey, String.valueOf(opName), String.valueOf(opDescription));
    }

    /** The setting wf.job.syncrun (a row of t_wf_setting): "true" runs jobs at once on the caller's thread. */
    public static boolean isSyncRun() {
        List<kd.bos.dataentity.entity.DynamicObject> rows = DB.query("select fvalue from t_wf_setting where fkey = 'wf.job.syncrun'");
        return !rows.isEmpty() && "true".equalsIgnoreCase(rows.get(0).getString("fvalue"));
    }
}
