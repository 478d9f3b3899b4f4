/*
 * Scheduled job that runs input-invoice audits. A distributed lock keeps two runs from
 * overlapping. A run that gets the lock first starts the false-invoice task asynchronously. It
 * then queries enabled schemes of check type "4" whose start date has passed and keeps only those
 * due by their frequency. Each due scheme is loaded in full and passed to the audit service for
 * type "4".
 */
package kd.imc.irew.schedule.invoiceaudit;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.irew.common.engine.InvoiceAuditService;
import kd.imc.irew.common.engine.impl.task.FalseInvoiceTask;

/****
 * 任务调度，执行进项发票审计
 *
 */
public class InputInvoiceAuditTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(InputInvoiceAuditTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("进项发票审计定时任务执行开始... ");
        // try-with-resources releases the lock on every exit path. tryLock does not wait, so a run
        // that finds the lock taken logs and returns at once.
        try(DLock lock = DLock.create("InputInvoiceAuditExecuteTask", "InputInvoiceAuditExecuteTask")) {
            //防止并发操作
            if (!lock.tryLock()) {
                LOGGER.info("InputInvoiceAuditExecuteTask-Lock");
                return;
            }
            //1.异步执行虚假发票任务
            ThreadPools.executeOnceIncludeRequestContext("InputInvoiceAuditTask.execute", new FalseInvoiceTask());
            //2.获取启用状态，且到达执行时间的任务，根据任务上的检查类型进行相应的实现方法的调用
            Date nowDate = new Date();
            QFilter checkTypeFilter = new QFilter("check_type",QCP.equals,"4");
            QFilter startDateFilter = new QFilter("start_date",QCP.less_than,nowDate);
            QFilter enableFilter = new QFilter("enable",QCP.equals,Boolean.TRUE);
            // A lightweight row query, used only to decide which schemes are due. Full objects are
            // loaded afterwards for the due ids only.
            DynamicObjectCollection querySchemes = QueryServiceHelper.query( "irew_scheme", "id,check_type,start_date,last_excute_time," +
                            "frequency,frequency_day", new QFilter[]{checkTypeFilter,startDateFilter,enableFilter});
            if (CollectionUtils.isEmpty(querySchemes)){
                return;
            }
            Object[] idArray = querySchemes.stream().filter(s -> isExecute(nowDate, s.getString("frequency"), s.getInt("frequency_day")
                    ,s.getDate("last_excute_time"))).map(a -> a.get("id")).toArray();
            if (ObjectUtils.isEmpty(idArray)){
                return;
            }
            DynamicObject[] schemeList = BusinessDataServiceHelper.load(idArray, EntityMetadataCache.getDataEntityType("irew_scheme"));
            // Returns null when no implementation is available for type "4". The run then only
            // logs, and no scheme is executed.
            InvoiceAuditService invoiceAuditService = InvoiceAuditService.getInstance("4");
            if (invoiceAuditService != null) {
                for(DynamicObject scheme : schemeList) {
                    invoiceAuditService.executeScheme(scheme);
                }
            } else {
                LOGGER.info("没有该类型的实现方法:{}", "4");
            }
        }

    }

    /**
     * A scheme that has never run is always due. Otherwise the interval for its frequency is added
     * to the last run time, and the scheme is due once now is at or past that point. For example,
     * frequency "2" adds one month, and "6" with frequency_day 10 adds ten days. An empty or
     * unlisted frequency adds nothing, so such a scheme is due on every run.
     */
    private boolean isExecute(Date nowDate, String frequency, int frequencyDay, Date lastExecuteTime) {
        if(lastExecuteTime == null) {
            return true;
        }
        if(nowDate == null) {
            nowDate = new Date();
        }
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(lastExecuteTime);
        if(StringUtils.isNotEmpty(frequency)) {
            switch(frequency) {
                case "1":
                    // Adding 7 to DAY_OF_WEEK moves the calendar forward exactly one week.
                    endCal.add(Calendar.DAY_OF_WEEK, 7);
                    break;
                case "2":
                    endCal.add(Calendar.MONTH, 1);
                    break;
                case "3":
                    endCal.add(Calendar.MONTH, 3);
                    break;
                case "4":
                    endCal.add(Calendar.MONTH, 6);
                    break;
                case "5":
                    endCal.add(Calendar.YEAR, 1);
                    break;
                case "6":
                    endCal.add(Calendar.DAY_OF_YEAR, frequencyDay);
                    break;
            }
        }
        Date endDate = endCal.getTime();
        return nowDate.compareTo(endDate) >= 0;
    }

}
