/*
 * List plugin for audit results that handles manual exception processing, cleanup around list
 * operations, and hyperlink navigation. The exception_handle item opens the
 * irew_add_handle_explain modal. Its close callback passes the explanation to updateHandleStatus,
 * which marks the selected records handled, appends history rows, saves them in one transaction
 * and passes the fully handled serial numbers to InvoiceUpdateService. beforeDoOperation and
 * afterDoOperation share the page cache key deleteSerial: the first stores the selected rows'
 * serial numbers and the second hands them to delResult. Hyperlinks open the invoice preview,
 * engine view or handling history.
 */
package kd.imc.irew.formplugin.result;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.irew.common.engine.impl.InvoiceUpdateService;

/**
 * 审核结果插件
 *
 */
public class AuditListPlugin extends AbstractListPlugin {

    private static final String ENTITY_NAME = "irew_audit_result";
    private static Log logger = LogFactory.getLog(AuditListPlugin.class);

    /**
     * 打包数据之前，已处理但处理次数为0的数据显示处理次数为1
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        // Only the page's display copy changes here. Records handled before history existed show a
        // count of 1, matching the row the history page backfills.
        DynamicObjectCollection collections = e.getPageData();
        for (DynamicObject obj : collections) {
            if ("1".equals(obj.getString("handle_status"))
                    && obj.getInt("handle_count") <= 0) {
                obj.set("handle_count", 1);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("exception_handle".equals(key)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // With no selection the modal is not opened, so the dialog's result is never applied
            // to an empty selection from here.
            if (selectedRows == null || selectedRows.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择需要进行处理的数据", "AuditListPlugin_0", "imc-irew-formplugin", new Object[0]));
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("irew_add_handle_explain");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The action id is also the key that closedCallBack checks, so the two must stay
            // identical.
            CloseCallBack closeCallBack = new CloseCallBack(this,  "irew_add_handle_explain");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Runs before every list operation, not only deletes. The serial numbers are read now
        // because deleted records can no longer be queried afterwards.
        ListSelectedRowCollection selectCollection = ((IListView)getView()).getSelectedRows();
        QFilter filter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        DynamicObjectCollection collect = QueryServiceHelper.query(ENTITY_NAME, "serial_no", new QFilter[] { filter });
        // A set is used because several results can share one serial number, and each should reach
        // delResult only once.
        Set<String> set = new HashSet<>(collect.size());
        for (DynamicObject obj : collect) {
            set.add(obj.getString("serial_no"));
        }
        // Stored as a JSON array string so afterDoOperation can read it back from the page cache.
        this.getPageCache().put("deleteSerial", SerializationUtils.toJsonString(set));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String deleteSerial = this.getPageCache().get("deleteSerial");
        // The JSON array is copied element by element into the string list that delResult takes.
        JSONArray array = JSONArray.parseArray(deleteSerial);
        List<String> list = new ArrayList<>(array.size());
        for (int i = 0;i < array.size();i++) {
            list.add(array.getString(i));
        }
        InvoiceUpdateService.delResult(list);
        // Removing the key keeps a later operation from reusing this set.
        this.getPageCache().remove("deleteSerial");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        // The default hyperlink action is cancelled for every field, so only the three fields
        // below open anything.
        args.setCancel(true);
        if ("invoice_no".equals(fieldName)) {
            // 打开发票预览
            this.openInvoiceView();
        } else if ("customize_engine_name".equals(fieldName)) {
            // 打开规则引擎展示页面
            this.openEngineView();
        } else if ("handle_count".equals(fieldName)) {
            // 查询是否有数据
            QFilter pkFilter = new QFilter("id", "=", getFocusRowPkId());
            DynamicObject auditResult = QueryServiceHelper.queryOne(ENTITY_NAME, "handle_count,handle_status", pkFilter.toArray());
            int handleCount = auditResult.getInt("handle_count");
            String handleStatus = auditResult.getString("handle_status");
            // Example: count 0 with status 0 shows the tip. Count 0 with status 1 still opens the
            // history page, where the missing row is backfilled.
            if (handleCount <= 0
                    && !"1".equals(handleStatus)) {
                // 没有处理记录时不打开处理历史
                this.getView().showTipNotification(ResManager.loadKDString("没有异常批注记录!", "AuditListPlugin_1", "imc-irew-formplugin", new Object[0]), 2000);
                return;
            }
            // 打开处理历史页面
            this.openHandleCountView();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final String actionId = closedCallBackEvent.getActionId();
        Object returnDataObj = closedCallBackEvent.getReturnData();
        // The explain form returns data only from its submit button, so other ways of closing it
        // arrive here without return data and change nothing.
        if (StringUtils.isNotEmpty(actionId) && "irew_add_handle_explain".equals(actionId)
                && !ObjectUtils.isEmpty(returnDataObj)) {
            JSONObject returnData = (JSONObject) returnDataObj;
            final String handleExplain = returnData.getString("handleExplain");
            updateHandleStatus(handleExplain);
        }
    }

    /**
     * 更新处理状态为已处理
     * （选中数据）
     * @param handleExplain 处理说明
     */
    private void updateHandleStatus(final String handleExplain) {
        // Acts on the rows selected when the dialog closes, loaded with their items history
        // collection.
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        DynamicObject[] objects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType(ENTITY_NAME));
        if (ArrayUtils.isEmpty(objects)) {
            getView().showTipNotification(ResManager.loadKDString("找不到勾选的数据", "AuditListPlugin_2", "imc-irew-formplugin", new Object[0]));
            return;
        }
        // The saves, the invoice update, the reload and the notice all run inside one transaction.
        // Any throwable marks it for rollback and is rethrown.
        try (final TXHandle h = TX.required()) {
            try {
                final String userId = RequestContext.get().getUserId();
                Set<String> handledSerialNos = new HashSet<>(8);
                for (DynamicObject obj : objects) {
                    String hisHandleStatus = obj.getString("handle_status");
                    int handleCount = obj.getInt("handle_count");
                    DynamicObjectCollection handleHistory = obj.getDynamicObjectCollection("items");
                    String serialNo = obj.getString("serial_no");
                    // A record handled before any history existed first gets a row built from its
                    // old explanation, date and auditor, because those fields are overwritten
                    // below.
                    if ("1".equals(hisHandleStatus)
                            && handleCount <= 0) {
                        // 补录之前的处理记录
                        DynamicObject hisItem = handleHistory.addNew();
                        hisItem.set("comment", obj.get("handle_explain"));
                        hisItem.set("handle_time", obj.get("auditdate"));
                        hisItem.set("handler", obj.get("auditor"));
                    } else if ("0".equals(hisHandleStatus)) {
                        // 记录异常且待处理的数据
                        handledSerialNos.add(serialNo);
                    }
                    obj.set("handle_status", "1");
                    obj.set("handle_explain", handleExplain);
                    obj.set("auditor", userId);
                    obj.set("auditdate", new Date());
                    DynamicObject item = handleHistory.addNew();
                    item.set("comment", handleExplain);
                    item.set("handle_time", new Date());
                    item.set("handler", userId);
                    // The count follows the history size. For example, a handled record with no
                    // rows ends at 2: the backfilled row plus the new one.
                    obj.set("handle_count", handleHistory.size());
                }
                SaveServiceHelper.save(objects);
                // 如果同一个发票号码下不存在待处理的数据，则更新其发票的已处理状态
                if (!CollectionUtils.isEmpty(handledSerialNos)) {
                    // Runs after the save, so the records just handled already read as "1" in the
                    // follow-up query.
                    this.updateHandledInvoice(handledSerialNos);
                }
                reload();
                getView().showSuccessNotification(ResManager.loadKDString("异常已手工处理，状态变更为“已处理”", "AuditListPlugin_3", "imc-irew-formplugin", new Object[0]));
            } catch (Throwable e1) {
                logger.error("更新异常处理状态失败", e1);
                h.markRollback();
                throw e1;
            }
        }
    }

    /**
     * 更新已处理的发票数据
     *
     * @param serialNos 流水号
     */
    private void updateHandledInvoice(Set<String> serialNos) {
        if (CollectionUtils.isEmpty(serialNos)) {
            return;
        }
        QFilter serialNosFilter = new QFilter("serial_no", "in", serialNos);
        // Queries every result that shares these serial numbers, including unselected ones. A
        // serial number counts as handled only when none of its results is still pending.
        DynamicObjectCollection auditStatusObjs = QueryServiceHelper.query(ENTITY_NAME, "serial_no, handle_status", serialNosFilter.toArray());
        Set<String> unhandledSerialNos = new HashSet<>(8);
        for (int i = 0; i < auditStatusObjs.size(); i++) {
            DynamicObject auditStatusObj = auditStatusObjs.get(i);
            String serialNo = auditStatusObj.getString("serial_no");
            // Once a serial number is known to be pending, its other results are not checked.
            if (!unhandledSerialNos.contains(serialNo)) {
                String handleStatus = auditStatusObj.getString("handle_status");
                if ("0".equals(handleStatus)) {
                    // 标识待处理
                    unhandledSerialNos.add(serialNo);
                }
            }
        }
        // Example: for serials A and B where one B result is still "0", unhandled is {B} and only
        // A is passed on. If no result is pending, both are passed straight away.
        if (CollectionUtils.isEmpty(unhandledSerialNos)) {
            // 如果该发票已全部处理，则更新其已处理状态
            InvoiceUpdateService.handledResult(new ArrayList<>(serialNos));
            return;
        }
        // removeAll changes the caller's set in place; updateHandleStatus does not read the set
        // afterwards.
        serialNos.removeAll(unhandledSerialNos);
        if (CollectionUtils.isEmpty(serialNos)) {
            return;
        }
        InvoiceUpdateService.handledResult(new ArrayList<>(serialNos));
    }

    /**
     * 打开处理历史页面
     */
    private void openHandleCountView() {
        FormShowParameter showParameter = new FormShowParameter();
        // pkId is the parameter the handling-history plugin reads to filter the list and backfill
        // its history.
        showParameter.setCustomParam("pkId", getFocusRowPkId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("irew_handle_history");
        getView().showForm(showParameter);
    }

    /**
     * 打开规则引擎查看页面
     */
    private void openEngineView() {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(getFocusRowPkId(), EntityMetadataCache.getDataEntityType(ENTITY_NAME));
        BaseShowParameter showParameter = new BaseShowParameter();
        // The engine id is passed both as the primary key and as the id custom parameter of the
        // irew_engine form, which opens in view status.
        Long customizeEngineId = obj.getLong("customize_engine.id");
        showParameter.setPkId(customizeEngineId);
        showParameter.setCustomParam("id", customizeEngineId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("irew_engine");
        showParameter.setStatus(OperationStatus.VIEW);
        CloseCallBack closeCallBack = new CloseCallBack(this, "irew_engine");
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    /**
     * 打开发票预览页面
     */
    private void openInvoiceView() {
        Map<String, Object> customParams = new HashMap<>(1);
        // The full record is loaded only to read its serial number, which is the sole lookup key
        // handed to the preview form.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(getFocusRowPkId(), EntityMetadataCache.getDataEntityType(ENTITY_NAME));
        String serialNo = obj.getString("serial_no");
        customParams.put("serialNo", serialNo);
        FormShowParameter showParameter = new FormShowParameter();
        customParams.put("editAllow", false);
        showParameter.setCustomParams(customParams);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("rim_inv_collect_edit");
        showParameter.setCaption(ResManager.loadKDString("发票预览", "AuditListPlugin_4", "imc-irew-formplugin", new Object[0]));
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_inv_collect_edit");
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

}
