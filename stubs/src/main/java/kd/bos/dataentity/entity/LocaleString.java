// Stand-in for the platform's multi-language text: one text per locale, the current locale being
// zh_CN; an empty current value falls back to "GLang", then to any locale.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    public static final String CURRENT = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    @Override
    public String getLocaleValue() {
        String value = get(CURRENT);
        if (value == null || value.isEmpty()) {
            value = get("GLang");
        }
        if ((value == null || value.isEmpty()) && !isEmpty()) {
            value = values().iterator().next();
        }
        return value;
    }

    @Override
    public void setLocaleValue(String value) {
        put(CURRENT, value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
