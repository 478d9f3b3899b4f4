// Stand-in of the host platform (kd.bos): makes the show parameter of an entity's list.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String formId, boolean isLookUp, int f7Style) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(formId);
        parameter.setLookUp(isLookUp);
        return parameter;
    }

    public static ListShowParameter createShowListForm(String formId, boolean isLookUp, int f7Style, boolean showQuickFilter) {
        return createShowListForm(formId, isLookUp, f7Style);
    }
}
