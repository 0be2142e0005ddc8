// Stand-in for the platform's tab: "tabSelect" {"tab": key} raises tabSelected; activeTab shows as
// the control's "activeTab" state.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.mvc.form.FormView;

public class Tab extends Control {

    private final List<TabSelectListener> listeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public void activeTab(String tabKey) {
        ((FormView) getView()).controlState(getKey()).put("activeTab", tabKey);
    }

    @Override
    public boolean handleEvent(String event, Map<String, Object> request) {
        if (!"tabSelect".equals(event)) {
            return super.handleEvent(event, request);
        }
        for (TabSelectListener listener : listeners) {
            listener.tabSelected(new TabSelectEvent(this, (String) request.get("tab")));
        }
        return true;
    }
}
