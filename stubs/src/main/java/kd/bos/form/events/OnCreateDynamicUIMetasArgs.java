// Stand-in for the platform's event of dynamic form metadata; the runtime raises none.
package kd.bos.form.events;

import java.util.EventObject;

public class OnCreateDynamicUIMetasArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    public OnCreateDynamicUIMetasArgs(Object source) {
        super(source);
    }
}
