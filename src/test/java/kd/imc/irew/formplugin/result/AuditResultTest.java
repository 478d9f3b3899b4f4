/*
 * Exercises the irew_audit_result list and the irew_handle_history form. It covers handling
 * selected results through the exception_handle dialog and how handling and deleting results move
 * the audit_status of the rim_invoice with the same serial number. It also covers the three
 * hyperlink columns and how history is backfilled for results handled before any item was
 * recorded. Each test stores an engine first, and result ties every new row to it. Each row
 * carries the old explanation, auditor "5" and audit date new Date(0), which the backfill
 * assertions read back.
 */
package kd.imc.irew.formplugin.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.MemoryStore;
import kd.imc.irew.HostTestCase;

/** The audit result list and the handling history. */
public class AuditResultTest extends HostTestCase {

    /**
     * Assigned at the start of each test before result is called, since result links every stored
     * row to it.
     */
    private DynamicObject engine;

    /**
     * Stores a result whose invoice number is "N" plus the serial number, with the given handle
     * status and handle_count.
     */
    private DynamicObject result(String serialNo, String status, int count) {
        return save("irew_audit_result", "serial_no", serialNo, "invoice_no", "N" + serialNo, "customize_engine", engine,
                "handle_status", status, "handle_count", count, "handle_explain", "旧说明", "auditor", "5", "auditdate", new Date(0));
    }

    /**
     * Returns the audit_status of the first rim_invoice with that serial number. get() throws if
     * none was saved.
     */
    private static String invoiceStatus(String serialNo) {
        return MemoryStore.load("rim_invoice").stream().filter(i -> serialNo.equals(i.getString("serial_no")))
                .findFirst().get().getString("audit_status");
    }

    /**
     * Selects the rows, opens the handling dialog and submits the same explanation for all of
     * them.
     */
    private static void handle(FormView list, Object... pks) {
        list.selectRows(pks);
        list.clickItem("exception_handle");
        list.getShownForm().type("handle_explain", "已核实");
        list.getShownForm().click("submit");
    }

    @Test
    public void resultsAreHandledWithHistoryAndTheirInvoicesFollow() {
        engine = save("irew_engine", "number", "E1", "name", "金额核对");
        save("rim_invoice", "serial_no", "S-1", "audit_status", "1");
        save("rim_invoice", "serial_no", "S-2", "audit_status", "1");
        DynamicObject first = result("S-1", "0", 0);
        DynamicObject second = result("S-1", "0", 0);
        DynamicObject early = result("S-2", "1", 0);
        FormView list = openList("irew_audit_result");
        // All three rows are stored with handle_count 0, yet the already-handled one shows 1 in
        // the list.
        List<Integer> shownCounts = ((BillList) list.getControl("billlistap")).refresh().stream()
                .map(r -> r.getInt("handle_count")).collect(Collectors.toList());
        assertEquals(Arrays.asList(0, 0, 1), shownCounts);

        list.clickItem("exception_handle");
        assertEquals(Arrays.asList("tip: 请选择需要进行处理的数据"), list.getNotifications());
        // Handling sets the status to "1", the auditor to "7" and the count to 1. The
        // earlier-handled result first gets its old explanation as an item and then the new one,
        // which gives 2.
        handle(list, first.getPkValue(), early.getPkValue());
        DynamicObject handled = MemoryStore.loadSingle(first.getPkValue(), "irew_audit_result");
        assertEquals("1", handled.getString("handle_status"));
        assertEquals("7", handled.getString("auditor"));
        assertEquals(1, handled.getInt("handle_count"));
        DynamicObject backfilled = MemoryStore.loadSingle(early.getPkValue(), "irew_audit_result");
        assertEquals(Arrays.asList("旧说明", "已核实"), backfilled.getDynamicObjectCollection("items").stream()
                .map(i -> i.getString("comment")).collect(Collectors.toList()));
        assertEquals(2, backfilled.getInt("handle_count"));
        // S-1 stays "1" while one of its two results is pending, and turns "2" once both are
        // handled.
        assertEquals("1", invoiceStatus("S-1"));
        handle(list, second.getPkValue());
        assertEquals("2", invoiceStatus("S-1"));

        // Deleting both S-1 results resets that invoice to "0". Deleting early resets S-2 but
        // leaves S-3, whose own result remains.
        list.selectRows(first.getPkValue(), second.getPkValue());
        assertTrue(list.invokeOperation("delete"));
        assertEquals("0", invoiceStatus("S-1"));
        list.selectRows(early.getPkValue());
        save("rim_invoice", "serial_no", "S-3", "audit_status", "1");
        result("S-3", "0", 0);
        assertTrue(list.invokeOperation("delete"));
        assertEquals("0", invoiceStatus("S-2"));
        assertEquals("1", invoiceStatus("S-3"));
    }

    @Test
    public void hyperlinksOpenTheInvoiceTheEngineAndTheHistory() {
        engine = save("irew_engine", "number", "E1", "name", "金额核对");
        DynamicObject pending = result("S-1", "0", 0);
        DynamicObject handled = result("S-2", "1", 0);
        FormView list = openList("irew_audit_result");
        // invoice_no opens rim_inv_collect_edit and passes the serial number as serialNo.
        list.clickHyperLink("invoice_no", pending.getPkValue());
        assertEquals("rim_inv_collect_edit", list.getShownForm().getFormShowParameter().getFormId());
        assertEquals("S-1", list.getShownForm().getFormShowParameter().getCustomParam("serialNo"));
        // The engine-name link opens that engine by pk in view status.
        list.clickHyperLink("customize_engine_name", pending.getPkValue());
        BaseShowParameter engineForm = (BaseShowParameter) list.getShownForm().getFormShowParameter();
        assertEquals(engine.getPkValue(), engineForm.getPkId());
        assertEquals(OperationStatus.VIEW, engineForm.getStatus());
        assertEquals("E1", list.getShownForm().getModel().getValue("number"));
        // A pending result with no history only gives a tip, while a handled one opens
        // irew_handle_history.
        list.clickHyperLink("handle_count", pending.getPkValue());
        assertEquals("tip: 没有异常批注记录!", list.getNotifications().get(0));
        list.clickHyperLink("handle_count", handled.getPkValue());
        assertEquals("irew_handle_history", list.getShownForm().getFormShowParameter().getFormId());
    }

    @Test
    public void historyBackfillsAResultHandledBeforeHistoryExisted() {
        engine = save("irew_engine", "number", "E1");
        result("S-1", "1", 0);
        DynamicObject handled = result("S-2", "1", 0);
        // Opening history for a handled result with no items writes one item from the stored
        // explanation, audit date and auditor, and sets handle_count to 1. The list shows only
        // that result, and cancel closes the form.
        FormView history = open("irew_handle_history", "pkId", handled.getPkValue());
        DynamicObject stored = MemoryStore.loadSingle(handled.getPkValue(), "irew_audit_result");
        assertEquals(1, stored.getInt("handle_count"));
        DynamicObject item = stored.getDynamicObjectCollection("items").get(0);
        assertEquals(Arrays.asList("旧说明", new Date(0), "5"), Arrays.asList(item.get("comment"), item.get("handle_time"), item.get("handler")));
        assertEquals(Arrays.asList(handled.getPkValue()), ((BillList) history.getControl("billlistap")).getRecords().stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList()));
        history.click("cancel");
        assertTrue(history.isClosed());
    }
}
