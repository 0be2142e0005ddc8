// Stand-in for the platform's entity property metadata: its key and display name.
package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.entity.LocaleString;

public class DataEntityProperty {

    private final String name;
    private final LocaleString displayName;

    public DataEntityProperty(String name, LocaleString displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }
}
