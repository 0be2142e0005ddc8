// Part of the host stand-in: the form runtime behind the start's "form" and "page" requests.
//
// Design note.
// - Metadata: one JSON file per form id in the module's resources, forms/<formId>.json:
//   "entity" (its rows live in t_<entity>), "fields" (field -> type: text, long, multilang),
//   "entries" (entry -> its fields), "plugins" (class names), "controls" (key -> control type),
//   "items" (toolbar item -> operation key), "operations" (key -> {"type": ..., settings}), and
//   "list": the same keys for the form's list (opened as bos_list with billFormId), over the
//   bill's own.
// - Pages: open() builds a view (kd.bos.mvc.form.FormView, or kd.bos.mvc.list.ListView for a
//   list), creates the plugins, and calls initialize, registerListener, then afterCreateNewData
//   (a new bill), the bill's row (custom parameter pkId) or the list load, then beforeBindData and
//   afterBindData. Pages live until closed; a form shown by a plugin opens as a new page.
// - Controls: a control type is a class's simple name, looked up in CONTROL_PACKAGES (or a full
//   class name), so a new control is one new class. The view creates declared controls on demand.
// - Events: event() applies the posted "values" (bill) and "selected" (list: primary keys, or
//   "selectedRows": indexes of the rows shown), then routes
//   itemClick, operation, customEvent and close here; any other event goes to the control named
//   by "key" (Control.handleEvent), where controls handle their own events (click, cell click,
//   tab select, ...). Operations: the metadata type names a class in kd.bos.entity.operate or
//   kd.bos.form.operate (FormOperate does nothing); the view runs it between the plugins'
//   beforeDoOperation and afterDoOperation.
// - Replies: a view's toJson(); "pages" holds the other pages the request opened or changed.
//   What a page records (notifications, forms, operations, ...) is cleared at each request.
package kd.bos.boot;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormPlugin;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class Forms {

    public static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.", "kd.bos.form.cardentry.",
            "kd.bos.list.", "kd.bos.ext.form.control."};
    private static final String[] OPERATION_PACKAGES = {"kd.bos.entity.operate.", "kd.bos.form.operate."};

    private static final Map<String, FormView> PAGES = new LinkedHashMap<>();
    private static final Set<FormView> TOUCHED = new LinkedHashSet<>();

    /** {"form": id, "page": optional id, "params": {...}} -> {"page": id, "view": {...}, "pages": [...]}. */
    public static synchronized JSONObject open(String formId, String pageId, JSONObject params) {
        startRequest();
        FormShowParameter parameter;
        if (params != null && params.containsKey("billFormId")) {
            parameter = new ListShowParameter();
            ((ListShowParameter) parameter).setBillFormId(params.getString("billFormId"));
        } else {
            parameter = new FormShowParameter();
            parameter.setFormId(formId);
        }
        parameter.setCustomParams(params);
        parameter.setPageId(pageId);
        FormView view = open(parameter, null);
        if (view == null) {
            throw new IllegalArgumentException("no form " + formId);
        }
        JSONObject reply = new JSONObject(true);
        reply.put("page", view.getPageId());
        return reply(reply, view);
    }

    /** {"page": id, "event": name, "key": ..., "values": {...}, "selected": [...]} -> {"view": {...}, "pages": [...]}. */
    public static synchronized JSONObject event(String pageId, JSONObject request) {
        startRequest();
        FormView view = PAGES.get(pageId);
        if (view == null) {
            throw new IllegalArgumentException("no open page " + pageId);
        }
        JSONObject values = request.getJSONObject("values");
        if (values != null) {
            for (String field : values.keySet()) {
                view.getModel().setValue(field, values.get(field));
            }
        }
        if (request.containsKey("selected") && view instanceof ListView) {
            ((ListView) view).select(request.getJSONArray("selected"));
        }
        if (request.containsKey("selectedRows") && view instanceof ListView) {
            ((ListView) view).selectRows(request.getJSONArray("selectedRows").toJavaList(Integer.class));
        }
        if (request.containsKey("entry") && request.containsKey("row")) {
            ((FormDataModel) view.getModel()).setEntryCurrentRowIndex(request.getString("entry"), request.getIntValue("row"));
        }
        String event = request.getString("event");
        String key = request.getString("key");
        switch (event == null ? "" : event) {
            case "setValue":
            case "select":
                break;
            case "itemClick":
                itemClick(view, key);
                break;
            case "operation":
                view.invokeOperation(key);
                break;
            case "listRowClick":
            case "hyperLinkClick":
                for (IFormPlugin plugin : view.getPlugins()) {
                    if (plugin instanceof AbstractListPlugin && "listRowClick".equals(event)) {
                        ((AbstractListPlugin) plugin).listRowClick(new ListRowClickEvent(view));
                    } else if (plugin instanceof AbstractListPlugin) {
                        ((AbstractListPlugin) plugin).billListHyperLinkClick(new HyperLinkClickArgs(view));
                    }
                }
                break;
            case "customEvent":
                // a control's event comes from the control; the app container's (callAppMethod) from the page
                Object source = view.getControl(key) != null ? view.getControl(key) : view;
                for (IFormPlugin plugin : view.getPlugins()) {
                    plugin.customEvent(new CustomEventArgs(source, key, request.getString("eventName"), request.getString("eventArgs")));
                }
                break;
            case "close":
                if (request.containsKey("returnData")) {
                    view.returnDataToParent(request.get("returnData"));
                }
                view.close();
                break;
            default:
                Control control = view.getControl(key);
                if (control == null || !control.handleEvent(event, request)) {
                    throw new IllegalArgumentException("no event " + event + " on " + key);
                }
        }
        return reply(new JSONObject(true), view);
    }

    /** The open page of the id, null when it is not open. */
    public static FormView page(String pageId) {
        FormView page = PAGES.get(pageId);
        return page == null || page.isClosed() ? null : page;
    }

    /** Adds a page to the ones this request changed. */
    public static void touch(FormView page) {
        TOUCHED.add(page);
    }

    private static void itemClick(FormView view, String itemKey) {
        JSONObject items = view.getMetadata().getJSONObject("items");
        String operateKey = items == null ? null : items.getString(itemKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(view, itemKey);
        for (IFormPlugin plugin : view.getPlugins()) {
            plugin.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (IFormPlugin plugin : view.getPlugins()) {
            plugin.itemClick(new ItemClickEvent(view, itemKey));
        }
        if (operateKey != null) {
            view.invokeOperation(operateKey);
        }
    }

    private static void startRequest() {
        TOUCHED.clear();
        for (FormView page : PAGES.values()) {
            page.clearRecords();
        }
    }

    private static JSONObject reply(JSONObject reply, FormView view) {
        reply.put("view", view.toJson());
        List<Object> pages = new ArrayList<>();
        for (FormView page : TOUCHED) {
            if (page != view) {
                JSONObject entry = new JSONObject(true);
                entry.put("page", page.getPageId());
                entry.put("view", page.toJson());
                pages.add(entry);
            }
        }
        reply.put("pages", pages);
        return reply;
    }

    /** Opens a page of the form (a list for a ListShowParameter); null when no metadata serves it. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        JSONObject metadata;
        if (parameter instanceof ListShowParameter) {
            JSONObject bill = metadata(((ListShowParameter) parameter).getBillFormId());
            metadata = bill == null ? null : new JSONObject(bill);
            if (metadata != null && bill.getJSONObject("list") != null) {
                metadata.putAll(bill.getJSONObject("list"));
            }
        } else {
            metadata = metadata(parameter.getFormId());
        }
        if (metadata == null) {
            return null;
        }
        if (parameter.getPageId() == null) {
            // a shown form's page is <parent page>.<form id>, so the start's requests can name it
            parameter.setPageId(parent == null ? UUID.randomUUID().toString().replace("-", "") : parent.getPageId() + "." + parameter.getFormId());
        }
        parameter.setParentPageId(parent == null ? null : parent.getPageId());
        parameter.setRootPageId(parent == null ? parameter.getPageId() : parent.getFormShowParameter().getRootPageId());
        FormView view = parameter instanceof ListShowParameter ? new ListView(metadata, parameter, parent) : new FormView(metadata, parameter, parent);
        PAGES.put(parameter.getPageId(), view);
        TOUCHED.add(view);
        JSONArray plugins = metadata.getJSONArray("plugins");
        for (int i = 0; plugins != null && i < plugins.size(); i++) {
            IFormPlugin plugin = (IFormPlugin) ModuleRegistry.create(plugins.getString(i));
            plugin.setView(view);
            plugin.setPluginName(plugins.getString(i));
            view.getPlugins().add(plugin);
        }
        for (IFormPlugin plugin : view.getPlugins()) {
            plugin.initialize();
        }
        for (IFormPlugin plugin : view.getPlugins()) {
            plugin.registerListener(new EventObject(view));
        }
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(parameter);
        for (IFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) plugin).loadCustomControlMetas(metas);
            }
        }
        for (Map<String, Object> item : metas.getItems()) {
            view.record("customControlMetas", item);
        }
        view.loadData();
        for (IFormPlugin plugin : view.getPlugins()) {
            plugin.beforeBindData(new EventObject(view));
        }
        for (IFormPlugin plugin : view.getPlugins()) {
            plugin.afterBindData(new EventObject(view));
        }
        return view;
    }

    /** After a page closed: the parent's plugin of the close callback gets closedCallBack. */
    public static void closed(FormView view, Object returnData) {
        PAGES.remove(view.getPageId());
        TOUCHED.add(view);
        CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        FormView parent = (FormView) view.getParentView();
        if (callBack == null || parent == null) {
            return;
        }
        ClosedCallBackEvent event = new ClosedCallBackEvent(view, callBack.getActionId(), returnData);
        for (IFormPlugin plugin : parent.getPlugins()) {
            if (plugin == callBack.getPlugin() || callBack.getPlugin().equals(plugin.getPluginName())) {
                plugin.closedCallBack(event);
                TOUCHED.add(parent);
                return;
            }
        }
        if (callBack.getPlugin() instanceof ICloseCallBack) {
            ((ICloseCallBack) callBack.getPlugin()).closedCallBack(event);
            TOUCHED.add(parent);
        }
    }

    public static JSONObject metadata(String formId) {
        try (InputStream in = Forms.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
            return in == null ? null : JSON.parseObject(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Control newControl(String type) {
        return (Control) create(type, CONTROL_PACKAGES, Control.class);
    }

    public static FormOperate newOperation(String type) {
        return (FormOperate) create(type, OPERATION_PACKAGES, FormOperate.class);
    }

    private static Object create(String type, String[] packages, Class<?> fallback) {
        List<String> names = new ArrayList<>();
        if (type != null && type.contains(".")) {
            names.add(type);
        } else if (type != null) {
            for (String pkg : packages) {
                names.add(pkg + type);
            }
        }
        for (String name : names) {
            try {
                return Class.forName(name).getConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + name, e);
            }
        }
        try {
            return fallback.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
