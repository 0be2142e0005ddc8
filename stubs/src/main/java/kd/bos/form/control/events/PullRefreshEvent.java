// Stand-in for the platform's pull-to-refresh event of a mobile card entry.
package kd.bos.form.control.events;

import java.util.EventObject;

public class PullRefreshEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public PullRefreshEvent(Object source) {
        super(source);
    }
}
