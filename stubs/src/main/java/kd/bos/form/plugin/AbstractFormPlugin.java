// Stand-in for the platform's form plugin base: holds the view the runtime hands in; every hook is
// empty, so a plugin's super calls do nothing.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormPlugin;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnCreateDynamicUIMetasArgs;
import kd.bos.form.events.OnGetControlArgs;

public abstract class AbstractFormPlugin implements IFormPlugin {

    private IFormView view;
    private String pluginName;

    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) view.getControl(key);
    }

    /** Registers this plugin as click listener of the controls. */
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            Control control = view.getControl(key);
            if (control != null && this instanceof kd.bos.form.control.events.ClickListener) {
                control.addClickListener((kd.bos.form.control.events.ClickListener) this);
            }
        }
    }

    /** Registers this plugin for the items of the toolbars; the runtime hands every item click to every plugin. */
    public void addItemClickListeners(String... toolbarKeys) {
    }

    @Override
    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    @Override
    public String getPluginName() {
        return pluginName;
    }

    @Override
    public void initialize() {
    }

    @Override
    public void registerListener(EventObject e) {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void beforeBindData(EventObject e) {
    }

    @Override
    public void afterBindData(EventObject e) {
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
    }

    @Override
    public void customEvent(CustomEventArgs e) {
    }

    public void click(EventObject evt) {
    }

    /** Asked for a control key the metadata does not declare. */
    public void onGetControl(OnGetControlArgs e) {
    }

    /** Called while the page opens, after registerListener: control metadata built at runtime. */
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
    }

    public void onCreateDynamicUIMetas(OnCreateDynamicUIMetasArgs e) {
    }

    public void contextMenuClick(ContextMenuClickEvent e) {
    }
}
