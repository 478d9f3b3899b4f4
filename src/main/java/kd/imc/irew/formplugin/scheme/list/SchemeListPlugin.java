/*
 * Runs the selected risk-check schemes from the scheme list. The "bar_excute" click is cancelled
 * when no rows are selected; otherwise a modal date-range form opens with close callback
 * "dateRange". When that form returns data, its startDate and endDate are applied to every
 * selected scheme. Each scheme is loaded and executed on a background thread by the
 * InvoiceAuditService instance for its check_type.
 */
package kd.imc.irew.formplugin.scheme.list;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.irew.common.engine.InvoiceAuditService;
import kd.imc.irew.common.license.LicenseListPlugin;

/**
 * 风险检测方案列表
 *
 */
public class SchemeListPlugin extends LicenseListPlugin {

    private static Log logger = LogFactory.getLog(SchemeListPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("bar_excute");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "bar_excute":
                ListSelectedRowCollection listColl = this.getSelectedRows();
                // Cancelling here stops itemClick from opening the date-range dialog with nothing
                // selected.
                if (listColl.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的方案。",
                            "SchemeListPlugin_0", "imc-irew-formplugin"));
                    evt.setCancel(true);
                }
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "bar_excute":
                FormShowParameter param = new FormShowParameter();
                param.getOpenStyle().setShowType(ShowType.Modal);
                param.setFormId("irew_scheme_daterange");
                // The action id "dateRange" ties this dialog to the matching case in
                // closedCallBack.
                param.setCloseCallBack(new CloseCallBack(this, "dateRange"));
                this.getView().showForm(param);
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String action = evt.getActionId();
        switch (action) {
            case "dateRange":
                // Null return data means the dialog was closed without confirming, so nothing
                // runs.
                if (evt.getReturnData() == null) {
                    return;
                }
                JSONObject json = (JSONObject) evt.getReturnData();
                Date startDate = json.getDate("startDate");
                Date endDate = json.getDate("endDate");
                // The selection is read again when the dialog closes, and nothing runs if it has
                // become empty.
                ListSelectedRowCollection listColl = this.getSelectedRows();
                if (listColl.isEmpty()) {
                    return;
                }
                // Loads full scheme objects for the selected primary keys so each task gets its
                // check_type and the data it needs.
                DynamicObject[] schemes = BusinessDataServiceHelper.load(
                        listColl.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("irew_scheme"));
                logger.info("选中执行的方案：{}", Arrays.stream(schemes)
                        .map(v -> v.getString("number"))
                        .collect(Collectors.joining(",")));
                for (DynamicObject dataEntity : schemes) {
                    String checkType = dataEntity.getString("check_type");
                    // Each scheme runs in its own pooled task that carries the request context;
                    // checkType and dataEntity are captured per loop pass. The "0" argument is
                    // passed unchanged to executeScheme.
                    ThreadPools.executeOnceIncludeRequestContext("HolytaxCommonsService.getTaxPeriod", () -> {
                        InvoiceAuditService instance = InvoiceAuditService.getInstance(checkType);
                        instance.executeScheme(dataEntity, "0", startDate, endDate);
                    });
                }
                // The tasks run asynchronously, so this notice appears once they are submitted,
                // not when they finish.
                this.getView().showSuccessNotification(ResManager.loadKDString("执行成功。",
                        "SchemeListPlugin_1", "imc-irew-formplugin"));
                break;
        }
    }

}
