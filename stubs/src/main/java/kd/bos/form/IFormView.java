// Stand-in for the platform's form view: what a plugin asks of its page. The runtime's view
// (kd.bos.mvc.form.FormView) records each call so the start's reply can show it.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    String getPageId();

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    <T> T getService(Class<T> serviceClass);

    Control getControl(String key);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer duration);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer duration);

    void showErrorNotification(String message);

    void showErrMessage(String errorCode, String message);

    /** The open page of the id, null when it is not open. */
    IFormView getViewNoPlugin(String pageId);

    void activate();

    void sendFormAction(IFormView view);

    void showForm(FormShowParameter parameter);

    void openUrl(String url);

    void download(String url);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void executeClientCommand(String command, Object... args);

    void invokeOperation(String operateKey);

    void returnDataToParent(Object data);

    void close();
}
