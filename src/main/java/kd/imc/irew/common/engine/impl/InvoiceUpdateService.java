/*
 * Every entry point ends in updateAuditStatus, which loads invoices by serial number, sets one
 * status on all of them and saves them in a batch.
 */
package kd.imc.irew.common.engine.impl;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 发票审核状态更新：0 无风险，1 风险待处理，2 已处理。
 */
public class InvoiceUpdateService {

    /**
     * 审核结果已全部处理的发票，状态更新为已处理。
     */
    public static void handledResult(List<String> serialNos) {
        updateAuditStatus(serialNos, "2");
    }

    /**
     * 审核结果删除后，不再有审核结果的发票状态恢复为无风险；仍有结果的发票保持原状态。
     */
    public static void delResult(List<String> serialNos) {
        if (CollectionUtils.isEmpty(serialNos)) {
            return;
        }
        // A single query collects the serial numbers that still have any audit result, whatever
        // its handle status.
        Set<String> remaining = QueryServiceHelper.query("irew_audit_result", "serial_no",
                new QFilter("serial_no", QCP.in, serialNos).toArray()).stream()
                .map(v -> v.getString("serial_no")).collect(Collectors.toSet());
        updateAuditStatus(serialNos.stream().filter(v -> !remaining.contains(v)).collect(Collectors.toList()), "0");
    }

    /**
     * 按发票流水号更新发票的审核状态。
     */
    public static void updateAuditStatus(Collection<String> serialNos, String auditStatus) {
        // An empty collection returns without querying or saving.
        if (CollectionUtils.isEmpty(serialNos)) {
            return;
        }
        // Only id and audit_status are loaded; serial numbers with no invoice are skipped, and
        // every invoice sharing a serial number is changed.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id,audit_status",
                new QFilter("serial_no", QCP.in, serialNos).toArray());
        for (DynamicObject invoice : invoices) {
            invoice.set("audit_status", auditStatus);
        }
        SaveServiceHelper.save(invoices);
    }
}
