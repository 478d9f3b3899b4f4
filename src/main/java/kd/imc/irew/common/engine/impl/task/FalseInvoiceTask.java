package kd.imc.irew.common.engine.impl.task;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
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
        DynamicObject[] unpushed = BusinessDataServiceHelper.load(ENTITY, "id",
                new QFilter("push_status", QCP.equals, "0").toArray());
        new FalseInvoiceSubmitSysService().submit(Arrays.stream(unpushed).map(DynamicObject::getPkValue).toArray());
        new FalseInvoiceQuerySysService().query(BusinessDataServiceHelper.load(ENTITY, "id",
                new QFilter("push_status", QCP.equals, "1").toArray()));
    }
}
