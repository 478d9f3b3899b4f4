/*
 * List plugin for the handling-history page. It shows only the audit result whose id arrives as
 * the pkId custom parameter, and the cancel button closes the page. Before the filter is added, a
 * result marked handled ("1") with a handle count of zero or less gets one history row rebuilt
 * from its stored fields, so the list has a row to show.
 */
package kd.imc.irew.formplugin.result;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AuditHandleHisPlugin extends AbstractListPlugin implements ClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button cancelButton = getControl("cancel");
        cancelButton.addClickListener(this);
    }

    /** 设置查询条件默认值 */
    @Override
    public void initialize() {
        super.initialize();
        BillList billlist = this.getControl("billlistap");
        Object pkValue = this.getView().getFormShowParameter().getCustomParam("pkId");
        QFilter pkFilter = new QFilter("id", "=", pkValue);
        // 添加手工处理记录
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(pkValue, "irew_audit_result");
        // pkId must name an existing irew_audit_result record, because the loaded object is read
        // directly.
        String handleStatus =  obj.getString("handle_status");
        int count = obj.getInt("handle_count");
        if ("1".equals(handleStatus)
                && count <= 0) {
            // 已处理但没有处理历史时，补录当前的处理记录
            DynamicObjectCollection handleHistory = obj.getDynamicObjectCollection("items");
            // The rebuilt row copies the record's current explanation, audit date and auditor. The
            // count is then set to 1 and saved, so later opens skip this step.
            DynamicObject item = handleHistory.addNew();
            item.set("comment", obj.get("handle_explain"));
            item.set("handle_time", obj.get("auditdate"));
            item.set("handler", obj.get("auditor"));
            obj.set("handle_count", 1);
            SaveServiceHelper.save(new DynamicObject[] { obj });
        }
        // Adding the id filter to the list's filter parameter limits the list to the single record
        // given.
        billlist.getFilterParameter().getQFilters().add(pkFilter);

    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final Control control = (Control) evt.getSource();
        final String key = control.getKey();
        if ("cancel".equals(key)) {
            getView().close();
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
    }
}
