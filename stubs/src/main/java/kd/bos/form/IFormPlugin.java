// Stand-in for the platform's form plugin interface: the hooks the form runtime (kd.bos.boot.Forms)
// calls, in the host's order; AbstractFormPlugin gives each an empty body.
package kd.bos.form;

import java.util.EventObject;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;

public interface IFormPlugin {

    void setView(IFormView view);

    void setPluginName(String name);

    String getPluginName();

    void initialize();

    void registerListener(EventObject e);

    void afterCreateNewData(EventObject e);

    void beforeBindData(EventObject e);

    void afterBindData(EventObject e);

    void beforeItemClick(BeforeItemClickEvent evt);

    void itemClick(ItemClickEvent evt);

    void beforeDoOperation(BeforeDoOperationEventArgs args);

    void afterDoOperation(AfterDoOperationEventArgs args);

    void closedCallBack(ClosedCallBackEvent e);

    void customEvent(CustomEventArgs e);
}
