// Stand-in for the platform's form view: what a plug-in reads and shows; every visible effect is recorded.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.upload.UploadOption;

public interface IFormView {
    String getPageId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IFormView getParentView();

    IPageCache getPageCache();

    <T> T getService(Class<T> type);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    /** Sends a command to the client, such as setting the page caption. */
    void executeClientCommand(String command, Object... args);

    /** Asks the client to call back after a delay (ms). */
    void addClientCallBack(String name, int delay);

    /** Enables or disables cells of one entry row. */
    void setEnable(Boolean enable, int row, String... keys);

    void showMessage(String text);

    void showMessage(String text, String detail, MessageTypes type);

    void showConfirm(String text, MessageBoxOptions options, ConfirmCallBackListener callBack);

    /** A confirm with no callback. */
    void showConfirm(String text, MessageBoxOptions options);

    /** Sends what this view asked of the client through another view. */
    void sendFormAction(IFormView view);

    void showErrorNotification(String text);

    void showTipNotification(String text);

    void showTipNotification(String text, Integer duration);

    void showSuccessNotification(String text);

    void showSuccessNotification(String text, Integer duration);

    void openUrl(String url);

    void updateView(String key);

    void updateView(String key, int row);

    void showForm(FormShowParameter parameter);

    void showUpload(UploadOption option, String callbackKey);

    void returnDataToParent(Object data);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttons, String customValue);

    void download(String url);

    /** The entity of the form's data. */
    String getEntityId();

    void close();

    /** An open view of the session by its page id. */
    IFormView getView(String pageId);

    void updateControlMetadata(String key, Map<String, Object> config);

    IFormView getViewNoPlugin(String pageId);

}
