// Stand-in for the platform's event of a clicked context menu item.
package kd.bos.form.events;

import java.util.EventObject;

public class ContextMenuClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public ContextMenuClickEvent(Object source) {
        super(source);
    }
}
