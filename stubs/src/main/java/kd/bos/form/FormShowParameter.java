// Stand-in for the platform's parameter of a form to show: form id, custom parameters, open style,
// the close callback to the parent, and the page ids the runtime gives it.
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FormShowParameter {

    private String formId;
    private Map<String, Object> customParams = new LinkedHashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private String caption;
    private String pageId;
    private String parentPageId;
    private String rootPageId;

    private final Map<String, Object> clientParams = new LinkedHashMap<>();
    private final List<String> custPlugins = new ArrayList<>();

    /** A parameter for the form named by "formId" of the map, which also gives the custom parameters. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId((String) params.get("formId"));
        parameter.setCustomParams(params);
        return parameter;
    }

    /** The parameter itself (the platform's wrapper of a show parameter). */
    public FormShowParameter getShowParameter() {
        return this;
    }

    public void setClientParam(String key, Object value) {
        clientParams.put(key, value);
    }

    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams == null ? new LinkedHashMap<>() : new LinkedHashMap<>(customParams);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }
}
