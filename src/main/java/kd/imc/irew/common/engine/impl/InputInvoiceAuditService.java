package kd.imc.irew.common.engine.impl;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.irew.common.engine.InvoiceAuditService;

public class InputInvoiceAuditService extends InvoiceAuditService {

    @Override
    public List<DynamicObject> queryInvoices(DynamicObject engine, boolean checkOnly) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void executeScheme(DynamicObject scheme, String executeType, Date startDate, Date endDate) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void executeScheme(DynamicObject scheme) {
        throw new UnsupportedOperationException();
    }
}
