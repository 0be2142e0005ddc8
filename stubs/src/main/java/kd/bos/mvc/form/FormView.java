// Stand-in for the platform's form view: one open page of the form runtime (kd.bos.boot.Forms).
// It holds the form's metadata, show parameter, data model, page cache, plugins and controls, and
// records what the plugins do; toJson() is the "view" of the start's replies.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.boot.Forms;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormPlugin;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FormView implements IFormView {

    private final JSONObject metadata;
    private final FormShowParameter parameter;
    private final FormView parent;
    private final FormDataModel model;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Map<String, Object>> controlStates = new LinkedHashMap<>();
    private final Map<String, List<Object>> records = new LinkedHashMap<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private Object returnData;
    private boolean closed;

    public FormView(JSONObject metadata, FormShowParameter parameter, FormView parent) {
        this.metadata = metadata;
        this.parameter = parameter;
        this.parent = parent;
        this.model = new FormDataModel(metadata);
        Map<String, String> cache = new HashMap<>();
        services.put(IClientViewProxy.class, (IClientViewProxy) (key, method, args) -> {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("key", key);
            entry.put("method", method);
            entry.put("args", Arrays.asList(args));
            record("controlMethods", entry);
        });
        services.put(IPageCache.class, new IPageCache() {
            public String get(String key) {
                return cache.get(key);
            }

            public void put(String key, String value) {
                if (value == null) {
                    cache.remove(key);
                } else {
                    cache.put(key, value);
                }
            }

            public void remove(String key) {
                cache.remove(key);
            }
        });
    }

    public JSONObject getMetadata() {
        return metadata;
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public boolean isClosed() {
        return closed;
    }

    /** The bill read by the custom parameter pkId, else a new bill (then afterCreateNewData). */
    public void loadData() {
        Object pkId = parameter.getCustomParam("pkId");
        String entity = metadata.getString("entity");
        if (pkId != null && entity != null) {
            String fields = "id," + String.join(",", metadata.getJSONObject("fields").keySet());
            DynamicObject row = QueryServiceHelper.queryOne(entity, fields, new QFilter[]{new QFilter("id", "=", pkId)});
            if (row == null) {
                throw new IllegalArgumentException("no " + entity + " row " + pkId);
            }
            model.load(row);
            return;
        }
        model.createNewData();
        for (IFormPlugin plugin : plugins) {
            plugin.afterCreateNewData(new EventObject(this));
        }
    }

    /** Reads the data again after an operation changed it; a bill keeps its model. */
    public void reload() {
    }

    /** The primary keys an operation acts on: the saved bill's id. */
    public List<Object> getSelectedPks() {
        List<Object> pks = new ArrayList<>();
        if (model.getValue("id") != null) {
            pks.add(model.getValue("id"));
        }
        return pks;
    }

    protected ListSelectedRowCollection getListSelectedData() {
        return new ListSelectedRowCollection();
    }

    /** The state kept for a control across requests: visible, enable, metadata, data. */
    public Map<String, Object> controlState(String key) {
        return controlStates.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    /** Records one thing the plugins did in this request (notifications, forms, urls, ...). */
    public void record(String kind, Object entry) {
        records.computeIfAbsent(kind, k -> new ArrayList<>()).add(entry);
    }

    public void clearRecords() {
        records.clear();
    }

    private void notify(String type, String message) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("type", type);
        entry.put("message", message);
        record("notifications", entry);
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return getService(IPageCache.class);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        return (T) services.get(serviceClass);
    }

    @Override
    public Control getControl(String key) {
        Control control = controls.get(key);
        JSONObject declared = metadata.getJSONObject("controls");
        if (control == null && declared != null && declared.containsKey(key)) {
            control = Forms.newControl(declared.getString(key));
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        if (control == null && key != null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            for (IFormPlugin plugin : plugins) {
                if (plugin instanceof AbstractFormPlugin) {
                    ((AbstractFormPlugin) plugin).onGetControl(args);
                }
            }
            control = args.getControl();
            if (control != null) {
                control.setView(this);
                controls.put(key, control);
            }
        }
        return control;
    }

    @Override
    public void showTipNotification(String message) {
        notify("tip", message);
    }

    @Override
    public void showTipNotification(String message, Integer duration) {
        // The duration argument is ignored in this stub and only the message is recorded, unlike
        // the platform's view, which keeps the tip shown for that long.
        notify("tip", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notify("success", message);
    }

    @Override
    public void showSuccessNotification(String message, Integer duration) {
        // The duration argument is ignored in this stub and only the message is recorded, unlike
        // the platform's view, which keeps the success notice shown for that long.
        notify("success", message);
    }

    @Override
    public void showErrorNotification(String message) {
        notify("error", message);
    }

    @Override
    public void showErrMessage(String errorCode, String message) {
        notify("error", message + "\n" + errorCode);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Forms.page(pageId);
    }

    /** Records that the page was brought to the front. */
    @Override
    public void activate() {
        record("activated", true);
    }

    @Override
    public void sendFormAction(IFormView view) {
        Forms.touch((FormView) view);
    }

    @Override
    public void showForm(FormShowParameter shown) {
        FormView page = Forms.open(shown, this);
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("formId", shown.getFormId());
        entry.put("page", page == null ? null : page.getPageId());
        entry.put("showType", shown.getOpenStyle().getShowType());
        entry.put("targetKey", shown.getOpenStyle().getTargetKey());
        entry.put("caption", shown.getCaption());
        entry.put("params", shown.getCustomParams());
        record("forms", entry);
    }

    @Override
    public void openUrl(String url) {
        record("urls", url);
    }

    @Override
    public void download(String url) {
        record("downloads", url);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            controlState(key).put("visible", visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            controlState(key).put("enable", enable);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void updateControlMetadata(String key, Map<String, Object> controlMetadata) {
        ((Map<String, Object>) controlState(key).computeIfAbsent("metadata", k -> new LinkedHashMap<>())).putAll(controlMetadata);
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("command", command);
        entry.put("args", Arrays.asList(args));
        record("commands", entry);
    }

    /** Runs the operation of the metadata between the plugins' before and after events. */
    @Override
    public void invokeOperation(String operateKey) {
        JSONObject operations = metadata.getJSONObject("operations");
        JSONObject settings = operations == null ? null : operations.getJSONObject(operateKey);
        if (settings == null) {
            throw new IllegalArgumentException("no operation " + operateKey + " on " + parameter.getFormId());
        }
        FormOperate operate = Forms.newOperation(settings.getString("type"));
        operate.init(operateKey, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, getListSelectedData());
        for (IFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
        }
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("key", operateKey);
        record("operations", entry);
        if (before.isCancel()) {
            entry.put("cancelled", true);
            return;
        }
        OperationResult result = operate.execute();
        // the operation's own message is shown; what its operation plugins set is left to the form plugins
        if (result.getMessage() != null) {
            notify(result.isSuccess() ? "success" : "tip", result.getMessage());
        }
        if (settings.containsKey("plugins")) {
            AbstractOperationServicePlugIn.run(settings.getJSONArray("plugins").toJavaList(String.class), result, getSelectedPks());
        }
        entry.put("success", result.isSuccess());
        entry.put("message", result.getMessage());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (IFormPlugin plugin : plugins) {
            plugin.afterDoOperation(after);
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    /** Closes the page; the parent's plugin named by the close callback gets closedCallBack. */
    @Override
    public void close() {
        closed = true;
        Forms.closed(this, returnData);
    }

    private static Object plain(Object value) {
        return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value;
    }

    /** The view of the start's replies; only what is set shows. */
    public JSONObject toJson() {
        JSONObject json = new JSONObject(true);
        json.put("form", parameter.getFormId());
        if (parent != null) {
            json.put("parent", parent.getPageId());
        }
        putData(json);
        if (!controlStates.isEmpty()) {
            json.put("controls", controlStates);
        }
        json.putAll(records);
        if (closed) {
            json.put("closed", true);
            json.put("returnData", returnData);
        }
        return json;
    }

    protected void putData(JSONObject json) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> value : model.getValues().entrySet()) {
            values.put(value.getKey(), plain(value.getValue()));
        }
        if (!values.isEmpty()) {
            json.put("values", values);
        }
        if (!model.getEntries().isEmpty()) {
            json.put("entries", model.getEntries());
        }
    }
}
