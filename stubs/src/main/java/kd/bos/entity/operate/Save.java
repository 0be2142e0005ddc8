// Stand-in for the platform's save operation: writes the bill's head fields to the entity's table
// (entity a_b is t_a_b, field x is column fx), inserting the row with a new id the first time.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;

public class Save extends FormOperate {

    @Override
    public OperationResult execute() {
        IDataModel model = getView().getModel();
        Object id = model.getValue("id");
        boolean exists = id != null && !DB.query("select fid from " + table() + " where fid = ?", id).isEmpty();
        if (!exists && (id == null || Long.valueOf(0L).equals(id))) {
            id = DB.genLongId(table());
            model.setValue("id", id);
        }
        List<Object> params = new ArrayList<>();
        StringBuilder columns = new StringBuilder();
        // Only the head fields named in the form metadata are written here, and entry rows are
        // never saved, unlike the platform's save operation, which also persists the bill's entry
        // entities.
        for (String field : getView().getMetadata().getJSONObject("fields").keySet()) {
            columns.append(", ").append(QFilter.column(field)).append(exists ? " = ?" : "");
            params.add(DB.toJdbc(model.getValue(field)));
        }
        params.add(exists ? params.size() : 0, id);
        if (exists) {
            DB.update("update " + table() + " set " + columns.substring(2) + " where fid = ?", params.toArray());
        } else {
            String marks = new String(new char[params.size() - 1]).replace("\0", ", ?");
            DB.update("insert into " + table() + "(fid" + columns + ") values (?" + marks + ")", params.toArray());
        }
        OperationResult result = new OperationResult();
        result.setMessage(ResManager.loadKDString("保存成功。", "Save_0", "bos-form-business"));
        return result;
    }
}
