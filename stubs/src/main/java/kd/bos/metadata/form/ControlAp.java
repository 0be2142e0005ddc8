// Stand-in for the platform's control metadata built at runtime; createControl() gives the
// client's metadata of the control (a map).
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp {

    protected final Map<String, Object> meta = new LinkedHashMap<>();

    public ControlAp(String type) {
        meta.put("type", type);
    }

    public void setId(String id) {
        meta.put("id", id);
    }

    public void setKey(String key) {
        meta.put("key", key);
    }

    public void setName(LocaleString name) {
        meta.put("text", name == null ? null : name.getLocaleValue());
    }

    public void setHeight(LocaleString height) {
        meta.put("h", height.getLocaleValue());
    }

    public void setWidth(LocaleString width) {
        meta.put("w", width.getLocaleValue());
    }

    public void setBackColor(String color) {
        meta.put("bc", color);
    }

    public void setForeColor(String color) {
        meta.put("fc", color);
    }

    public void setTextAlign(String align) {
        meta.put("ta", align);
    }

    public void setRadius(String radius) {
        meta.put("br", radius);
    }

    public void setFontSize(int size) {
        meta.put("fs", size);
    }

    public void setStyle(Style style) {
        meta.put("s", style);
    }

    public void setClickable(Boolean clickable) {
        meta.put("clickable", clickable);
    }

    public void setZIndex(int zIndex) {
        meta.put("zi", zIndex);
    }

    public Map<String, Object> createControl() {
        return new LinkedHashMap<>(meta);
    }
}
