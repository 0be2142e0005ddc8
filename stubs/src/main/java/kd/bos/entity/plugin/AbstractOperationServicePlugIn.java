// Stand-in for the platform's operation plugin base: an operation of a form's metadata names its
// plugins ("plugins": class names); after the operation ran, the runtime (FormView.invokeOperation)
// creates each and calls afterExecuteOperationTransaction with the rows acted on. The plugin may
// change the operation's result.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.boot.ModuleRegistry;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;

public abstract class AbstractOperationServicePlugIn {

    private OperationResult operationResult;

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    /** Runs the operation plugins of the class names over the rows of the primary keys. */
    public static void run(List<String> plugins, OperationResult result, List<Object> pks) {
        List<ExtendedDataEntity> rows = new ArrayList<>();
        for (Object pk : pks) {
            rows.add(new ExtendedDataEntity(pk));
        }
        for (String name : plugins) {
            AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) ModuleRegistry.create(name);
            plugin.operationResult = result;
            plugin.afterExecuteOperationTransaction(new AfterOperationArgs(rows));
        }
    }
}
