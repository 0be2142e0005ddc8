// Stand-in for the platform's arguments of an operation plugin after the operation: the rows it
// acted on.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public class AfterOperationArgs {

    private final List<ExtendedDataEntity> selectedRows;

    public AfterOperationArgs(List<ExtendedDataEntity> selectedRows) {
        this.selectedRows = selectedRows;
    }

    public List<ExtendedDataEntity> getSelectedRows() {
        return selectedRows;
    }
}
