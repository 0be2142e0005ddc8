// Stand-in for the platform's data row: values keyed by field name (case-insensitive), optionally
// tied to the entity it was read from.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private String entityName;

    public DynamicObject() {
    }

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    private static String key(String name) {
        return name == null ? null : name.trim().toLowerCase();
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String name) {
        return values.get(key(name));
    }

    public void set(String name, Object value) {
        values.put(key(name), value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        Object value = get(name);
        return value instanceof Date ? (Date) value : null;
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return new LocaleString(value == null ? null : value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
