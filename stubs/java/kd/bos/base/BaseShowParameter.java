// Stand-in of the host platform (kd.bos): what a stored record's form is opened with.
package kd.bos.base;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {

    private Object pkId;
    private OperationStatus status = OperationStatus.EDIT;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }
}
