/*
 * List plugin whose resubmit and requery toolbar items act on the rows selected in billlistap.
 * Resubmit hands the selected primary keys to the submit service, while requery first loads them
 * as irew_false_check_log records and passes those to the query service. Each service returns a
 * JSON object whose success, fail and error counts fill a localized summary, and then the list is
 * refreshed.
 */
package kd.imc.irew.formplugin.engine;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.irew.common.engine.impl.task.FalseInvoiceQuerySysService;
import kd.imc.irew.common.engine.impl.task.FalseInvoiceSubmitSysService;

public class FalseCheckLogListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("resubmit","requery");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // 查验重新提交
        // 查询重新提交
        if (StringUtils.equals(itemKey, "resubmit") || StringUtils.equals(itemKey, "requery")) {
            operate(itemKey);
        }
    }

    private void operate(String key) {
        BillList billList = getControl("billlistap");
        // If no row is selected, neither service is called and only a tip asks the user to select
        // rows.
        Object[] pkArr = billList.getSelectedRows().getPrimaryKeyValues();
        if (pkArr != null && pkArr.length > 0) {
            JSONObject result = null;
            String tips = "";
            if (StringUtils.equals(key, "resubmit")) {
                FalseInvoiceSubmitSysService submitService = new FalseInvoiceSubmitSysService();
                result = submitService.submit(pkArr);
                // The three slots, filled below, are the successes, the failures and the rows
                // whose status is not unpushed.
                tips = ResManager.loadKDString("成功执行%1$s条，失败%2$s条，%3$s条状态不为未推送。", "FalseCheckLogListPlugin_0", "imc-irew-formplugin", new Object[0]);
            } else {
                FalseInvoiceQuerySysService queryService = new FalseInvoiceQuerySysService();
                // The query service takes records rather than keys, so the keys are loaded with
                // the type of a new empty irew_false_check_log object.
                DynamicObject[] submitLogs = BusinessDataServiceHelper.load(pkArr,
                        BusinessDataServiceHelper.newDynamicObject("irew_false_check_log").getDynamicObjectType());
                result = queryService.query(submitLogs);
                tips = ResManager.loadKDString("成功执行%1$s条，失败%2$s条，%3$s条状态不为已推送。", "FalseCheckLogListPlugin_1", "imc-irew-formplugin", new Object[0]);
            }
            // For example, success 3, fail 1 and error 2 give a summary of 3 done, 1 failed and 2
            // in the wrong status.
            getView().showSuccessNotification(String.format(tips, result.get("success"),result.get("fail"), result.get("error")));
            billList.refresh();
        } else {
            getView().showTipNotification(ResManager.loadKDString("请先选中行再操作。","FalseCheckLogListPlugin_2","imc-irew-formplugin",new Object[0]));
        }
    }
}
