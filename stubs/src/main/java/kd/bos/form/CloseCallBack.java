// Stand-in for the platform's close callback: when the shown form closes, the runtime calls
// closedCallBack of the parent page's plugin (given as object or by plugin name) with the action id.
package kd.bos.form;

public class CloseCallBack {

    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    /** The plugin object, or its name. */
    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
