// Stand-in for the platform's confirm box listener; the runtime opens no confirm box.
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

public interface IConfirmCallBack {

    default void confirmCallBack(MessageBoxClosedEvent e) {
    }
}
