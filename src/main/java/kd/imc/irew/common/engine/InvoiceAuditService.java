/*
 * Entry point for invoice audits: getInstance picks the implementation, queryInvoices returns the
 * main-entity rows an engine's rules hit, and the executeScheme forms turn those hits into audit
 * results for a scheme.
 */
package kd.imc.irew.common.engine;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.irew.common.engine.impl.InputInvoiceAuditService;

import org.apache.commons.lang.StringUtils;

/**
 * 发票审计服务：按引擎规则查询命中的数据，按方案执行审计。
 */
public abstract class InvoiceAuditService {

    /**
     * 检查类型（单值或多选值，如 ",3,4,"）对应的审计服务；为空时返回 null。
     */
    public static InvoiceAuditService getInstance(String checkType) {
        // Every non-blank check type, single or multi-valued, gets the same implementation.
        return StringUtils.isBlank(checkType) ? null : new InputInvoiceAuditService();
    }

    public abstract List<DynamicObject> queryInvoices(DynamicObject engine, boolean checkOnly);

    public abstract void executeScheme(DynamicObject scheme, String executeType, Date startDate, Date endDate);

    public abstract void executeScheme(DynamicObject scheme);
}
