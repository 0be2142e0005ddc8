// Stand-in for the platform's list view: a page listing the rows of a bill form's entity (the
// metadata's "columns", else all its fields), with the rows the user selected.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListView extends FormView implements IListView {

    private final List<Map<String, Object>> rows = new ArrayList<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();

    public ListView(JSONObject metadata, FormShowParameter parameter, FormView parent) {
        super(metadata, parameter, parent);
    }

    /** The list load: the entity's rows. */
    @Override
    public void loadData() {
        JSONArray columns = getMetadata().getJSONArray("columns");
        String fields = "id," + String.join(",", columns == null ? getMetadata().getJSONObject("fields").keySet() : columns.toJavaList(String.class));
        rows.clear();
        ListFilterParameter filter = ((ListShowParameter) getFormShowParameter()).getListFilterParameter();
        QFilter[] filters = filter == null || filter.getFilter() == null ? new QFilter[0] : new QFilter[]{filter.getFilter()};
        for (DynamicObject row : QueryServiceHelper.query(getMetadata().getString("entity"), fields, filters, "id")) {
            rows.add(row.getValues());
        }
    }

    @Override
    public void reload() {
        selected.clear();
        loadData();
    }

    @Override
    public void clearSelection() {
        selected.clear();
    }

    @Override
    public void refresh() {
        loadData();
    }

    /** The row in focus: the first selected. */
    public Object getFocusRowPkId() {
        return selected.isEmpty() ? null : selected.get(0).getPrimaryKeyValue();
    }

    /** The user's selection, by primary key. */
    public void select(List<Object> pks) {
        selected.clear();
        for (Object pk : pks) {
            selected.add(new ListSelectedRow(pk instanceof Number ? ((Number) pk).longValue() : pk));
        }
    }

    /** The user's selection, by index of the rows shown. */
    public void selectRows(List<Integer> indexes) {
        List<Object> pks = new ArrayList<>();
        for (int index : indexes) {
            pks.add(rows.get(index).get("id"));
        }
        select(pks);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    @Override
    protected ListSelectedRowCollection getListSelectedData() {
        return selected;
    }

    @Override
    public List<Object> getSelectedPks() {
        List<Object> pks = new ArrayList<>();
        for (Object pk : selected.getPrimaryKeyValues()) {
            pks.add(pk);
        }
        return pks;
    }

    @Override
    protected void putData(JSONObject json) {
        json.put("rows", rows);
        json.put("selected", getSelectedPks());
    }
}
