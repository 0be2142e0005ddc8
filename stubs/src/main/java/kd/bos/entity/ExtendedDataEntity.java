// Stand-in for the platform's data entity an operation acts on: its bill's primary key.
package kd.bos.entity;

public class ExtendedDataEntity {

    private final Object billPkId;

    public ExtendedDataEntity(Object billPkId) {
        this.billPkId = billPkId;
    }

    public Object getBillPkId() {
        return billPkId;
    }
}
