/*
 * Asks the check system for the results of records already pushed, sending only each record's task
 * number and storing the check result it returns.
 */
package kd.imc.irew.common.engine.impl.task;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 虚假发票查验：已推送的记录向查验系统查询结果。
 */
public class FalseInvoiceQuerySysService {

    /**
     * 查询记录，返回成功、失败及状态不为已推送的条数（success、fail、error）。
     */
    public JSONObject query(DynamicObject[] logs) {
        return FalseInvoiceCheckClient.send(logs, "1", "/query", log -> {
            JSONObject request = new JSONObject();
            request.put("task_no", log.getString("task_no"));
            return request;
        }, (log, answer) -> {
            log.set("check_result", answer.getString("check_result"));
            // Status 2 takes the record out of the set that FalseInvoiceTask queries.
            log.set("push_status", "2");
        });
    }
}
