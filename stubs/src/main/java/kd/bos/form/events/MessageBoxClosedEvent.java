// Stand-in for the platform's event of a closed confirm box.
package kd.bos.form.events;

import java.util.EventObject;

public class MessageBoxClosedEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public MessageBoxClosedEvent(Object source) {
        super(source);
    }
}
