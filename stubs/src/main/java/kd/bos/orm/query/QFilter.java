// Stand-in for the platform's query filter: field, operator and value, joined with and/or, turned
// into SQL with parameters over the ORM naming (field x is column fx).
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter of(String property, String cp, Object value) {
        return new QFilter(property, cp, value);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public static String column(String property) {
        String name = property.trim();
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            name = name.substring(dot + 1);
        }
        return "f" + name.toLowerCase();
    }

    /** The SQL condition, its values appended to params. */
    public String toSql(List<Object> params) {
        StringBuilder sql = new StringBuilder("(").append(own(params));
        for (Object[] nest : nests) {
            sql.append(' ').append(nest[0]).append(' ').append(((QFilter) nest[1]).toSql(params));
        }
        return sql.append(')').toString();
    }

    private String own(List<Object> params) {
        if ("1".equals(property) && value instanceof Number) {
            return "1 = " + value;
        }
        String col = column(property);
        switch (cp) {
            case "in":
            case "not in": {
                List<Object> values = toList(value);
                if (values.isEmpty()) {
                    return "in".equals(cp) ? "1 = 0" : "1 = 1";
                }
                StringBuilder marks = new StringBuilder();
                for (Object v : values) {
                    marks.append(marks.length() == 0 ? "?" : ", ?");
                    params.add(v);
                }
                return col + " " + cp + " (" + marks + ")";
            }
            case "is null":
            case "is not null":
                return col + " " + cp;
            case "like":
            case "not like":
                params.add(value);
                return col + " " + cp + " ?";
            case "ftlike":
                params.add("%" + value + "%");
                return col + " like ?";
            default:
                if (value == null) {
                    return col + ("=".equals(cp) ? " is null" : " is not null");
                }
                params.add(value);
                return col + " " + cp + " ?";
        }
    }

    private static List<Object> toList(Object value) {
        List<Object> values = new ArrayList<>();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else if (value != null) {
            values.add(value);
        }
        return values;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
