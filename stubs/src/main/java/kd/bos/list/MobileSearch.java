// Stand-in for the platform's mobile search box: "searchText" {"text": ...} raises the text change
// listeners; setText shows as the control's "text" state.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.mvc.form.FormView;

public class MobileSearch extends Control {

    private final List<MobileSearchTextChangeListener> listeners = new ArrayList<>();

    public void addMobileSearchTextChangeListener(MobileSearchTextChangeListener listener) {
        listeners.add(listener);
    }

    public void setText(String text) {
        ((FormView) getView()).controlState(getKey()).put("text", text);
    }

    @Override
    public boolean handleEvent(String event, Map<String, Object> request) {
        if (!"searchText".equals(event)) {
            return super.handleEvent(event, request);
        }
        for (MobileSearchTextChangeListener listener : listeners) {
            listener.click(new MobileSearchTextChangeEvent(this, (String) request.get("text")));
        }
        return true;
    }
}
