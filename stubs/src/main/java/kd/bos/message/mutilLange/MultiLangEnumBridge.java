// Stand-in for the platform's multi-language enum text (message flavour): the data-entity one under
// this package's name.
package kd.bos.message.mutilLange;

public class MultiLangEnumBridge extends kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge {

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        super(description, resourceID, systemType);
    }
}
