// Stand-in for the platform's mobile card entry: an entry grid whose rows are tapped, pulled to
// refresh and bound page by page. Events: "cellClick" {"row": n} (also sets the entry's current
// row), "pullRefresh", "bindData" {"pageindex": n, "rowcount": n, "rows": [...]}, whose result
// (pagecount, datacount, rows) shows as the control's "bindData" state.
package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.PullRefreshEvent;
import kd.bos.form.control.events.PullRefreshListener;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;

public class CardEntry extends Control {

    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<PullRefreshListener> pullRefreshListeners = new ArrayList<>();
    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public void addPullRefreshlisteners(PullRefreshListener listener) {
        pullRefreshListeners.add(listener);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    @Override
    public boolean handleEvent(String event, Map<String, Object> request) {
        switch (event) {
            case "cellClick":
                int row = ((Number) request.get("row")).intValue();
                ((FormDataModel) getView().getModel()).setEntryCurrentRowIndex(getKey(), row);
                for (CellClickListener listener : cellClickListeners) {
                    listener.cellClick(new CellClickEvent(this, row));
                }
                return true;
            case "pullRefresh":
                for (PullRefreshListener listener : pullRefreshListeners) {
                    listener.pullRefesh(new PullRefreshEvent(this));
                }
                return true;
            case "bindData":
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("pageindex", ((Number) request.get("pageindex")).intValue());
                Object rows = request.get("rows");
                data.put("rowcount", request.containsKey("rowcount") ? ((Number) request.get("rowcount")).intValue()
                        : rows == null ? 0 : ((List<?>) rows).size());
                data.put("rows", rows == null ? new ArrayList<>() : rows);
                data.put("pagecount", 0);
                data.put("datacount", 0);
                for (EntryGridBindDataListener listener : dataBindListeners) {
                    listener.entryGridBindData(new EntryGridBindDataEvent(this, data));
                }
                ((FormView) getView()).controlState(getKey()).put("bindData", data);
                return true;
            default:
                return super.handleEvent(event, request);
        }
    }
}
