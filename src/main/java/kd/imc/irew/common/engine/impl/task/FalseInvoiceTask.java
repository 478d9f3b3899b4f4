/*
 * Submit runs first and saves its records before the status 1 keys are read, so records submitted
 * successfully in this run are also queried in the same run.
 */
package kd.imc.irew.common.engine.impl.task;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 虚假发票任务：提交全部未推送的记录，再查询全部已推送的记录。
 */
public class FalseInvoiceTask implements Runnable {

    private static final String ENTITY = "irew_false_check_log";

    @Override
    public void run() {
        new FalseInvoiceSubmitSysService().submit(pks("0"));
        new FalseInvoiceQuerySysService().query(BusinessDataServiceHelper.load(pks("1"), EntityMetadataCache.getDataEntityType(ENTITY)));
    }

    /** 推送状态为 status 的记录主键。 */
    private static Object[] pks(String status) {
        // Only ids are read here; the full records are loaded afterwards by primary key.
        return Arrays.stream(BusinessDataServiceHelper.load(ENTITY, "id", new QFilter("push_status", QCP.equals, status).toArray()))
                .map(DynamicObject::getPkValue).toArray();
    }
}
