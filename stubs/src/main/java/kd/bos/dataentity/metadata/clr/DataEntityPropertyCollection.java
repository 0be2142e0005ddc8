// Stand-in for the platform's properties of an entity type, found by key.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

public class DataEntityPropertyCollection extends ArrayList<DataEntityProperty> {

    private static final long serialVersionUID = 1L;

    /** The property of the key, null when there is none. */
    public DataEntityProperty get(String key) {
        for (DataEntityProperty property : this) {
            if (property.getName().equalsIgnoreCase(key)) {
                return property;
            }
        }
        return null;
    }
}
