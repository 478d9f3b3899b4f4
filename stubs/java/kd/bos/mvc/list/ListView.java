// Stand-in of the host platform (kd.bos): the list of an entity, with its list plug-ins and its
// bill list "billlistap".
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {

    public ListView(ListShowParameter parameter) {
        super(parameter, parameter.getBillFormId());
        putControl(new BillList("billlistap", this, parameter.getBillFormId()));
    }

    public String getBillFormId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return ((BillList) getControl("billlistap")).getSelectedRows();
    }
}
