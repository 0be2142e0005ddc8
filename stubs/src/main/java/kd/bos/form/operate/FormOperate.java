// Stand-in for the platform's form operation: one operation of a form's metadata (key and type),
// run by the runtime between the plugins' beforeDoOperation and afterDoOperation. The metadata
// type names the subclass (kd.bos.entity.operate.Save, Delete, ...); this base class does nothing
// and succeeds.
package kd.bos.form.operate;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormView;

public class FormOperate {

    private String operateKey;
    private FormView view;

    public void init(String operateKey, FormView view) {
        this.operateKey = operateKey;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public FormView getView() {
        return view;
    }

    public OperationResult execute() {
        return new OperationResult();
    }

    protected String table() {
        return "t_" + view.getMetadata().getString("entity").toLowerCase();
    }
}
