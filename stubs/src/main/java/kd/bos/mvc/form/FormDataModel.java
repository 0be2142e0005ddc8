// Stand-in for the platform's form data model: the head's field values and the rows of the entry
// entities, typed by the form metadata ("fields": field -> type, "entries": entry -> its fields).
// Types: "multilang" values are OrmLocaleValue, "long" values Long, "date" values java.util.Date (a text
// is read as yyyy-MM-dd, an empty text is null), a number set on a "text" field its text; others are
// kept as given.
package kd.bos.mvc.form;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.IDataModel;

public class FormDataModel implements IDataModel {

    private final JSONObject fields;
    private final JSONObject entryFields;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> entries = new LinkedHashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();

    public FormDataModel(JSONObject metadata) {
        JSONObject f = metadata.getJSONObject("fields");
        JSONObject e = metadata.getJSONObject("entries");
        this.fields = f == null ? new JSONObject() : f;
        this.entryFields = e == null ? new JSONObject() : e;
    }

    /** A new bill: every field empty (a multi-language field holds an empty value), no entry rows. */
    public void createNewData() {
        values.clear();
        entries.clear();
        values.put("id", null);
        for (String field : fields.keySet()) {
            values.put(field, convert(field, null));
        }
    }

    /** The bill read from its row. */
    public void load(DynamicObject row) {
        createNewData();
        for (Map.Entry<String, Object> value : row.getValues().entrySet()) {
            values.put(value.getKey(), convert(value.getKey(), value.getValue()));
        }
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Map<String, List<Map<String, Object>>> getEntries() {
        return entries;
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    private Object convert(String field, Object value) {
        String type = fields.getString(field);
        if ("multilang".equals(type)) {
            if (value instanceof OrmLocaleValue) {
                return value;
            }
            OrmLocaleValue text = new OrmLocaleValue();
            if (value instanceof Map) {
                for (Map.Entry<?, ?> item : ((Map<?, ?>) value).entrySet()) {
                    text.setItem(String.valueOf(item.getKey()), item.getValue() == null ? null : item.getValue().toString());
                }
            } else if (value != null) {
                text.setLocaleValue(value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value.toString());
            }
            return text;
        }
        if ("date".equals(type) && value instanceof String) {
            try {
                return ((String) value).trim().isEmpty() ? null : new SimpleDateFormat("yyyy-MM-dd").parse((String) value);
            } catch (ParseException e) {
                throw new IllegalArgumentException("not a date (yyyy-MM-dd): " + value, e);
            }
        }
        if ("text".equals(type) && value instanceof Number) {
            return value.toString();
        }
        if (("long".equals(type) || "id".equals(field)) && value != null && !"".equals(value)) {
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
        }
        return value;
    }

    @Override
    public Object getValue(String field) {
        return values.get(field);
    }

    @Override
    public void setValue(String field, Object value) {
        values.put(field, convert(field, value));
    }

    private String entryOf(String field) {
        for (String entry : entryFields.keySet()) {
            if (entryFields.getJSONArray(entry).contains(field)) {
                return entry;
            }
        }
        throw new IllegalArgumentException("no entry holds the field " + field);
    }

    private List<Map<String, Object>> rows(String entryKey) {
        return entries.computeIfAbsent(entryKey, k -> new ArrayList<>());
    }

    @Override
    public Object getValue(String field, int row) {
        return rows(entryOf(field)).get(row).get(field);
    }

    @Override
    public void setValue(String field, Object value, int row) {
        rows(entryOf(field)).get(row).put(field, value);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return rows(entryKey).size();
    }

    @Override
    public void deleteEntryData(String entryKey) {
        rows(entryKey).clear();
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            indexes[i] = rows(entryKey).size();
            rows(entryKey).add(new LinkedHashMap<>());
        }
        return indexes;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, -1);
    }
}
