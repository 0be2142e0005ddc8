// Stand-in for the platform's close callback listener.
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {

    void closedCallBack(ClosedCallBackEvent e);
}
