// Stand-in for the platform's mobile bill plugin base; it listens to clicks of the controls it
// registers (addClickListeners).
package kd.bos.bill;

import kd.bos.form.IConfirmCallBack;
import kd.bos.form.control.events.ClickListener;

public abstract class AbstractMobBillPlugIn extends AbstractBillPlugIn implements ClickListener, IConfirmCallBack {
}
