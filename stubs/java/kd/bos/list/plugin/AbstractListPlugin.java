// Stand-in of the host platform (kd.bos): a list plug-in: the list events it may handle.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;

public class AbstractListPlugin extends AbstractFormPlugin {

    public ListSelectedRowCollection getSelectedRows() {
        return ((BillList) getControl("billlistap")).getSelectedRows();
    }

    public Object getFocusRowPkId() {
        return ((BillList) getControl("billlistap")).getFocusRowPkId();
    }

    public void reload() {
        ((BillList) getControl("billlistap")).refresh();
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void beforePackageData(BeforePackageDataEvent e) {
    }

    public void filterColumnSetFilter(SetFilterEvent args) {
    }
}
