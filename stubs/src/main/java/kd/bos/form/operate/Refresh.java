// Stand-in for the platform's refresh operation: reads the page's data again (a list reloads its
// rows and clears its selection).
package kd.bos.form.operate;

import kd.bos.entity.operate.result.OperationResult;

public class Refresh extends FormOperate {

    @Override
    public OperationResult execute() {
        getView().reload();
        return new OperationResult();
    }
}
