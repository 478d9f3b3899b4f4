// Stand-in of the host platform (kd.bos): what a list of an entity is opened with.
package kd.bos.list;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect = true;
    private final FilterParameter listFilterParameter = new FilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public FilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
