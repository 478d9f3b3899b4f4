/*
 * Sends unpushed check records to the check system and stores the task number it returns, which
 * later queries need.
 */
package kd.imc.irew.common.engine.impl.task;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 虚假发票查验：未推送的记录提交到查验系统。
 */
public class FalseInvoiceSubmitSysService {

    /**
     * 提交记录，返回成功、失败及状态不为未推送的条数（success、fail、error）。
     */
    public JSONObject submit(Object[] pks) {
        DynamicObject[] logs = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType("irew_false_check_log"));
        return FalseInvoiceCheckClient.send(logs, "0", "/submit", log -> {
            JSONObject invoice = new JSONObject();
            invoice.put("invoice_code", log.getString("invoice_code"));
            invoice.put("invoice_no", log.getString("invoice_no"));
            invoice.put("amount", log.getBigDecimal("amount"));
            // The issue date is sent as yyyy-MM-dd text, or as null when it is unset.
            invoice.put("issue_date", log.getDate("issue_date") == null ? null
                    : new SimpleDateFormat("yyyy-MM-dd").format(log.getDate("issue_date")));
            return invoice;
        }, (log, answer) -> {
            log.set("task_no", answer.getString("task_no"));
            // Status 1 together with a task number is what the query step needs; failed records
            // keep status 0 and are submitted again on the next run.
            log.set("push_status", "1");
        });
    }
}
