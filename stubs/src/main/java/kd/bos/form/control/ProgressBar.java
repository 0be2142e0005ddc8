// Stand-in for the platform's progress bar: start() runs the progress listeners at once (the
// client's first poll) and the reported progress shows as the control's "progress" state.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.mvc.form.FormView;

public class ProgressBar extends Control {

    private final List<ProgresssListener> listeners = new ArrayList<>();

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        ProgressEvent event = new ProgressEvent(this);
        for (ProgresssListener listener : listeners) {
            listener.onProgress(event);
        }
        ((FormView) getView()).controlState(getKey()).put("progress", event.getProgress());
    }
}
