// Stand-in of the host platform (kd.bos): a form's view: its controls, data and what it shows.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    <T extends Control> T getControl(String key);

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    String getEntityId();

    PageCache getPageCache();

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateView(String key);

    void showTipNotification(String message);

    void showTipNotification(String message, int duration);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showMessage(String message);
}
