// Stand-in for the platform's entity metadata cache: the entity type of a form, read from its form
// metadata (forms/<formId>.json): one property per field, its display name from "captions" (field
// -> caption), else the field key.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.boot.Forms;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityProperty;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String formId) {
        return TYPES.computeIfAbsent(formId, id -> {
            JSONObject metadata = Forms.metadata(id);
            if (metadata == null) {
                throw new IllegalArgumentException("no metadata of " + id);
            }
            MainEntityType type = new MainEntityType(id);
            JSONObject captions = metadata.getJSONObject("captions");
            for (String field : metadata.getJSONObject("fields").keySet()) {
                String caption = captions == null ? null : captions.getString(field);
                type.getProperties().add(new DataEntityProperty(field, new LocaleString(caption == null ? field : caption)));
            }
            return type;
        });
    }
}
