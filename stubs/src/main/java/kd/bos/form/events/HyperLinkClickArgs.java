// Stand-in for the platform's event of a hyperlink click in a list; a plugin may cancel it.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public HyperLinkClickArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
