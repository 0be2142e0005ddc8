// Stand-in for the platform's delete operation: deletes the selected rows of a list (or the saved
// bill of a bill form) from the entity's table; with nothing selected it fails and changes nothing.
package kd.bos.entity.operate;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;

public class Delete extends FormOperate {

    @Override
    public OperationResult execute() {
        OperationResult result = new OperationResult();
        List<Object> pks = getView().getSelectedPks();
        if (pks.isEmpty()) {
            result.setSuccess(false);
            result.setMessage(ResManager.loadKDString("请选择要执行的数据。", "Delete_0", "bos-form-business"));
            return result;
        }
        String marks = new String(new char[pks.size() - 1]).replace("\0", ", ?");
        int count = DB.update("delete from " + table() + " where fid in (?" + marks + ")", pks.toArray());
        getView().reload();
        result.setMessage(ResManager.loadKDString("删除成功：%s条。", "Delete_1", "bos-form-business", count));
        return result;
    }
}
