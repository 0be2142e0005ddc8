// Stand-in for the platform's standard tips of a view.
package kd.bos.message.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

public class StandardTipsMsg {

    private final IFormView view;

    private StandardTipsMsg(IFormView view) {
        this.view = view;
    }

    public static StandardTipsMsg view(IFormView view) {
        return new StandardTipsMsg(view);
    }

    /** Tells the user to select one row, with the count selected. */
    public void selectMultiRow(int count) {
        view.showTipNotification(String.format(ResManager.loadKDString("请选择一行数据，当前选择了%s行。", "StandardTipsMsg_0", "bos-message"), count));
    }
}
