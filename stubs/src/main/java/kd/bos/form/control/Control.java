// Stand-in for the platform's control: a key on a view, with click listeners. The runtime hands
// a user event aimed at a control to handleEvent; subclasses (CardEntry, Tab, ...) handle their
// own events there and leave the rest to this class.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {

    private String key;
    private IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    /** Handles a user event aimed at this control; false when the control has no such event. */
    public boolean handleEvent(String event, Map<String, Object> request) {
        if (!"click".equals(event)) {
            return false;
        }
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.click(new EventObject(this));
        }
        return true;
    }
}
