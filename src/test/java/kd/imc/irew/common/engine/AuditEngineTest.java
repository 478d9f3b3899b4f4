/*
 * Runs the invoice audit from end to end. Invoices and engines are saved into the store, and
 * schemes group engines. Runs start from the engine form, from the scheme list with its date range
 * dialog, from the engine test form, from the scheduled task, or from the service's query itself.
 * Results are read as serial/engine number/execute type and as each invoice's audit status. Later
 * tests build engines and schemes through their own forms and pickers, and check filtering by
 * field type and the errors raised for bad configuration.
 */
package kd.imc.irew.common.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.form.ShowFormHelper;
import kd.imc.irew.HostTestCase;
import kd.imc.irew.schedule.invoiceaudit.InputInvoiceAuditTask;

/** The audit engine through the engine form, the scheme list, the test form and the task. */
public class AuditEngineTest extends HostTestCase {

    /**
     * Milliseconds per day, used for dates relative to now.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * Invoice number and type are fixed, so only amount, org, seller and issue date vary between
     * invoices.
     */
    private static void invoice(String serialNo, String amount, long org, String saler, Date issued) {
        save("rim_invoice", "serial_no", serialNo, "invoice_no", "N" + serialNo, "amount", amount, "org", org,
                "saler_name", saler, "issue_date", issued, "invoice_type", "1");
    }

    /** A custom data-source engine on rim_invoice, stored. */
    private static DynamicObject engine(String number, String checkType, String... sources) {
        // Every engine is built on rim_invoice with amount, labelled 金额, as its only query field;
        // the scheme list test expects a result description of that form, 金额: 5000.
        DynamicObject engine = BusinessDataServiceHelper.newDynamicObject("irew_engine");
        engine.set("number", number);
        engine.set("name", number);
        engine.set("check_type", checkType);
        engine.set("basedatafield", pkOf("bos_entityobject", "rim_invoice"));
        for (String source : sources) {
            DynamicObject row = engine.getDynamicObjectCollection("sourceentity").addNew();
            row.set("source_code", source);
            row.set("source_name", source);
        }
        DynamicObject field = engine.getDynamicObjectCollection("queryfieldentity").addNew();
        field.set("query_entity", "rim_invoice");
        field.set("query_field", "amount");
        field.set("query_field_name", "金额");
        return engine;
    }

    private static void rule(DynamicObject engine, String field, String operator, String source, String value) {
        DynamicObject rule = engine.getDynamicObjectCollection("source_detail_entry").addNew();
        rule.set("invoice_type2", "发票.rim_invoice");
        rule.set("invoice_field2", field);
        // Operators are irew_condition records looked up by number, and that number is the
        // operator code itself, e.g. > or not in.
        rule.set("conditionbasedata1", pkOf("irew_condition", operator));
        rule.set("data_source2", source);
        // A fixed value (source finalValue) goes to finalvalue and also to data_source_field2; any
        // other source puts its field path, e.g. bos_org.name, only in data_source_field2.
        rule.set(source.equals("finalValue") ? "finalvalue" : "data_source_field2", value);
        if (source.equals("finalValue")) {
            rule.set("data_source_field2", value);
        }
    }

    private static void condition(DynamicObject engine, String entity, String field, String operator, String value) {
        DynamicObject row = engine.getDynamicObjectCollection("queryconfigentity").addNew();
        row.set("condition_entity", entity);
        row.set("entity_filed", field);
        row.set("conditionbasedata", pkOf("irew_condition", operator));
        // Shown and hidden values are the same; for is null the value is null.
        row.set("condition_val", value);
        row.set("condition_val_hide", value);
    }

    private static void relation(DynamicObject engine, String mainField, String sourceField) {
        DynamicObject row = engine.getDynamicObjectCollection("relationentity").addNew();
        // The entity is the text before the first dot: rim_invoice.org.id gives rim_invoice, and
        // bos_org.id gives bos_org.
        row.set("main_entity", mainField.split("\\.")[0]);
        row.set("main_entity_field", mainField);
        row.set("source_entity", sourceField.split("\\.")[0]);
        row.set("source_entity_field", sourceField);
    }

    /** Engine A: amounts over 1000. */
    private static DynamicObject amountEngine(String checkType) {
        // No data source; the one rule compares amount with the fixed value 1000, so 5000 and 2000
        // match and 500 does not.
        DynamicObject engine = engine("A", checkType);
        rule(engine, "rim_invoice.amount", ">", "finalValue", "1000");
        MemoryStore.save(engine);
        return engine;
    }

    /** Engine B: the seller is the invoice's own org. */
    private static DynamicObject ownOrgEngine(String checkType) {
        DynamicObject engine = engine("B", checkType, "bos_org");
        // Joins each invoice's org id to a bos_org id, keeps orgs whose number is like 0, and
        // matches when the seller name equals that org's name.
        relation(engine, "rim_invoice.org.id", "bos_org.id");
        condition(engine, "bos_org", "bos_org.number", "like", "0");
        rule(engine, "rim_invoice.saler_name", "=", "bos_org", "bos_org.name");
        MemoryStore.save(engine);
        return engine;
    }

    private static DynamicObject scheme(String number, String checkType, DynamicObject... engines) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("irew_scheme");
        scheme.set("number", number);
        scheme.set("check_type", checkType);
        // All schemes are enabled, start 30 days back and cover orgs 1 and 2.
        scheme.set("chek_level", "1");
        scheme.set("enable", true);
        scheme.set("date_range", "5");
        scheme.set("frequency", "1");
        scheme.set("start_date", new Date(System.currentTimeMillis() - 30 * DAY));
        scheme.set("mul_use_org", Arrays.asList(1L, 2L));
        for (DynamicObject engine : engines) {
            scheme.getDynamicObjectCollection("engine_entry").addNew().set("engine", engine);
        }
        MemoryStore.save(scheme);
        return scheme;
    }

    private static List<String> results() {
        // Sorted so the order of runs does not matter; each entry reads serial/engine
        // number/execute type, e.g. I4/A/0.
        return MemoryStore.load("irew_audit_result").stream()
                .map(r -> r.getString("serial_no") + "/" + r.getString("customize_engine.number") + "/" + r.getString("execute_type"))
                .sorted().collect(Collectors.toList());
    }

    private static String status(String serialNo) {
        return MemoryStore.load("rim_invoice").stream().filter(i -> serialNo.equals(i.getString("serial_no")))
                .findFirst().get().getString("audit_status");
    }

    private static List<String> hits(DynamicObject engine) {
        // Queries for check type ,3, with false as the second argument and keeps the serials in
        // the order returned.
        return InvoiceAuditService.getInstance(",3,").queryInvoices(engine, false).stream()
                .map(r -> r.getString("serial_no")).collect(Collectors.toList());
    }

    @Test
    public void engineSaveRunsTheConfigurationAndRefusesAnUnknownField() {
        DynamicObject engine = engine("A", ",3,");
        rule(engine, "rim_invoice.amount", ">", "finalValue", "1000");
        MemoryStore.save(engine);
        FormView form = openStored("irew_engine", engine.getPkValue());
        assertTrue(form.invokeOperation("save"));
        // Points rule row 0 at a field rim_invoice lacks; the save error, naming entity and field,
        // is the second notification.
        form.type("invoice_field2", "rim_invoice.no_such", 0);
        assertFalse(form.invokeOperation("save"));
        assertEquals("error: 实体rim_invoice中不存在字段no_such", form.getNotifications().get(1));
    }

    @Test
    public void schemeListRunsTheSelectedSchemesOverTheChosenDates() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        invoice("I1", "5000", 1L, "甲公司", format.parse("2026-03-01"));
        invoice("I2", "500", 1L, "总部", format.parse("2026-03-01"));
        invoice("I3", "8000", 1L, "乙公司", format.parse("2025-01-01"));
        invoice("I4", "2000", 2L, "分公司", format.parse("2026-03-02"));
        DynamicObject first = scheme("S1", "3", amountEngine(",3,"));
        DynamicObject second = scheme("S2", "3", ownOrgEngine(",1,"));
        // The plain open would be refused without a licence, as the last dialog test shows, so the
        // list is bound directly.
        FormView list = behindLicence(ShowFormHelper.createShowListForm("irew_scheme", false, 0));
        assertFalse(list.clickItem("bar_excute"));
        assertEquals("tip: 请先选择需要执行的方案。", list.getNotifications().get(0));
        // Both runs must end with the same four results, so repeating a run over the same invoices
        // and schemes adds no duplicates.
        for (int run = 0; run < 2; run++) {
            list.selectRows(first.getPkValue(), second.getPkValue());
            list.clickItem("bar_excute");
            FormView dates = list.getShownForm();
            // The range spans one calendar year that holds I1, I2 and I4; I3 was issued in an
            // earlier year and falls outside it.
            dates.type("start_date", format.parse("2026-01-01"));
            dates.type("end_date", format.parse("2026-12-31"));
            dates.click("btnok");
            // Engine A keeps I1 (5000) and I4 (2000) but not I2 (500). Engine B keeps I2 and I4,
            // whose sellers 总部 and 分公司 must equal their orgs' names. Execute type is 0 from this
            // list, 1 from the engine test form and 2 from the task.
            assertEquals(Arrays.asList("I1/A/0", "I2/B/0", "I4/A/0", "I4/B/0"), results());
        }
        // Every invoice hit by either engine gets audit status 1, while I3, out of range, stays 0.
        assertEquals(Arrays.asList("1", "1", "0", "1"), Arrays.asList(status("I1"), status("I2"), status("I3"), status("I4")));
        DynamicObject result = MemoryStore.load("irew_audit_result").get(0);
        // The amount 5000 and scheme S1 show that the first stored result is engine A's hit on I1.
        assertEquals("金额: 5000", result.getString("description"));
        assertEquals("1", result.getString("risk_level"));
        assertEquals("S1", result.getString("scheme.number"));
    }

    @Test
    public void engineTestFormRunsTheChosenScheme() {
        invoice("I1", "5000", 1L, "甲公司", new Date());
        DynamicObject scheme = scheme("S1", "3", amountEngine(",3,"));
        FormView test = open("irew_engine_test");
        test.click("buttonap1");
        assertEquals("tip: 请选择方案。", test.getNotifications().get(0));
        // Picks the scheme in row 0 of the basedatafield1 lookup; the run then records I1 with
        // execute type 1.
        test.f7("basedatafield1", 0, scheme.getPkValue());
        test.click("buttonap1");
        assertEquals("success: 操作成功", test.getNotifications().get(1));
        assertEquals(Arrays.asList("I1/A/1"), results());
    }

    @Test
    public void scheduledTaskRunsTheEnabledDueTypeFourSchemesOnce() {
        // I1 is 40 days old and I2 400 days old; only I1 is expected, so the task's date window
        // excludes I2 even though org 2 is covered.
        invoice("I1", "5000", 1L, "甲公司", new Date(System.currentTimeMillis() - 40 * DAY));
        invoice("I2", "3000", 2L, "乙公司", new Date(System.currentTimeMillis() - 400 * DAY));
        DynamicObject engine = amountEngine(",4,");
        // All four schemes share engine A: DUE never ran, RECENT ran a day ago, OFF is disabled
        // and TYPE3 has check type 3, so only DUE should run.
        DynamicObject due = scheme("DUE", "4", engine);
        DynamicObject recent = scheme("RECENT", "4", engine);
        recent.set("last_excute_time", new Date(System.currentTimeMillis() - DAY));
        MemoryStore.save(recent);
        DynamicObject disabled = scheme("OFF", "4", engine);
        disabled.set("enable", false);
        MemoryStore.save(disabled);
        scheme("TYPE3", "3", engine);

        // While the test holds the task's lock, the task records nothing; the lock is closed when
        // the block ends, before the second run.
        try (DLock lock = DLock.create("InputInvoiceAuditExecuteTask", "test")) {
            assertTrue(lock.tryLock());
            new InputInvoiceAuditTask().execute(null, Collections.emptyMap());
            assertTrue(results().isEmpty());
        }
        new InputInvoiceAuditTask().execute(null, Collections.emptyMap());
        assertEquals(Arrays.asList("I1/A/2"), results());
        assertEquals("DUE", MemoryStore.load("irew_audit_result").get(0).getString("scheme.number"));
        // DUE gets a last run time, RECENT keeps its own and OFF still has none, which shows the
        // other schemes were skipped.
        assertNotNull(MemoryStore.loadSingle(due.getPkValue(), "irew_scheme").getDate("last_excute_time"));
        assertEquals(recent.getDate("last_excute_time"), MemoryStore.loadSingle(recent.getPkValue(), "irew_scheme").getDate("last_excute_time"));
        assertNull(MemoryStore.loadSingle(disabled.getPkValue(), "irew_scheme").getDate("last_excute_time"));
    }

    /** Picks a field of the engine's rule row from the rule field picker, then an operator and a fixed value. */
    private static void fixedValueRule(FormView engine, int row, String operator, String control, String value) {
        // Adds the next rule row and picks the picker row with the same index, so rule 0 takes the
        // picker's first entry and rule 1 its second.
        engine.clickItem("add_row_source");
        engine.click("invoice_field2");
        engine.getShownForm().focusRow("entryentity", row);
        engine.getShownForm().click("chose_btn");
        engine.f7("conditionbasedata1", row, pkOf("irew_condition", operator));
        engine.type("data_source2", "finalValue", row);
        engine.click("data_source_field2");
        engine.getShownForm().type(control, value);
        engine.getShownForm().click("btnok");
    }

    @Test
    public void engineBuiltThroughItsFormReadsRelativeDatesAndFieldsOfItsBasedata() {
        // I1 and I3 are org 1, issued now and two days ago; I2 is org 2, issued now; I4 is 400
        // days old.
        invoice("I1", "5000", 1L, "甲公司", new Date());
        invoice("I2", "5000", 2L, "乙公司", new Date());
        invoice("I3", "5000", 1L, "丙公司", new Date(System.currentTimeMillis() - 2 * DAY));
        invoice("I4", "5000", 1L, "丁公司", new Date(System.currentTimeMillis() - 400 * DAY));
        FormView engine = open("irew_engine");
        engine.type("number", "F1");
        engine.f7("basedatafield", 0, pkOf("bos_entityobject", "rim_invoice"));
        engine.type("check_type", ",3,");
        engine.clickItem("importfieldbtn");
        engine.getShownForm().checkNode("tv_fields", "rim_invoice.org.name", true);
        engine.getShownForm().checkNode("tv_fields", "rim_invoice.issue_date", true);
        engine.getShownForm().click("btnok");
        engine.clickItem("add_row_condition");
        engine.type("condition_entity", "rim_invoice", 0);
        engine.click("entity_filed");
        engine.getShownForm().doubleClickNode("tv_fields", "rim_invoice.issue_date");
        engine.f7("conditionbasedata", 0, pkOf("irew_condition", "="));
        engine.click("condition_val");
        engine.getShownForm().type("date_type", "3");
        engine.getShownForm().click("btnok");
        fixedValueRule(engine, 0, "=", "textfield", "总部");
        fixedValueRule(engine, 1, "=", "date_type", "1");
        assertTrue(engine.invokeOperation("save"));
        // Only I1 is expected. I3 and I4 differ from it in issue date, so the date settings drop
        // them. I2 differs in org, so the org name rule drops it.
        assertEquals(Arrays.asList("I1"), hits(MemoryStore.load("irew_engine").get(0)));
    }

    @Test
    public void schemeBuiltThroughItsFormRunsWithinItsConditions() {
        invoice("I1", "5000", 1L, "甲公司", new Date());
        invoice("I2", "5000", 2L, "乙公司", new Date());
        DynamicObject engine = amountEngine(",3,");
        // Bound directly, since the licence would refuse the plain open.
        FormView form = behindLicence(form("irew_scheme"));
        for (Object[] value : new Object[][]{{"number", "S1"}, {"check_type", "3"}, {"date_range", "5"}, {"frequency", "1"},
                {"start_date", new Date()}, {"mul_use_org", Arrays.asList(1L, 2L)}}) {
            form.type((String) value[0], value[1]);
        }
        form.clickItem("add_engine");
        form.type("engine", engine.getPkValue(), 0);
        form.clickItem("add_condition");
        // The first condition takes org from the field tree, operator =, and org 2 from the value
        // lookup.
        form.click("condition_key");
        form.getShownForm().doubleClickNode("tv_fields", "rim_invoice.org");
        form.f7("condition", 0, pkOf("irew_condition", "="));
        form.click("condition_val");
        form.getShownForm().selectRows(2L);
        form.getShownForm().confirmLookup();
        form.clickItem("add_condition");
        // The second condition has a field, seller name, but no operator or value, and the save
        // still passes.
        form.click("condition_key");
        form.getShownForm().doubleClickNode("tv_fields", "rim_invoice.saler_name");
        assertTrue(form.invokeOperation("save"));

        FormView list = behindLicence(ShowFormHelper.createShowListForm("irew_scheme", false, 0));
        list.selectRows(form.getModel().getDataEntity().getPkValue());
        list.clickItem("bar_excute");
        list.getShownForm().type("start_date", new Date(System.currentTimeMillis() - DAY));
        list.getShownForm().type("end_date", new Date(System.currentTimeMillis() + DAY));
        list.getShownForm().click("btnok");
        // I1 also exceeds 1000 but is org 1, so the org condition filters the invoices, and the
        // bare seller name condition does not drop I2.
        assertEquals(Arrays.asList("I2/A/0"), results());
    }

    @Test
    public void conditionsAndRulesFilterByTheFieldType() {
        // I1: org 1, seller 甲公司, amount 5000, issued at time zero; I2: org 2, amount 500, blank
        // seller, issued 400 days after time zero.
        invoice("I1", "5000", 1L, "甲公司", new Date(0));
        invoice("I2", "500", 2L, "", new Date(DAY * 400));
        DynamicObject engine = engine("C", ",3,");
        assertEquals(Arrays.asList("I1", "I2"), hits(engine));
        // An in value is a bracketed list: org 1 is in [1, 3] and org 2 is not.
        condition(engine, "rim_invoice", "rim_invoice.org", "in", "[1, 3]");
        assertEquals(Arrays.asList("I1"), hits(engine));
        engine.getDynamicObjectCollection("queryconfigentity").clear();
        // Only I2 is expected; I1, issued at time zero, is before the date given.
        condition(engine, "rim_invoice", "rim_invoice.issue_date", ">", "1970-06-01 00:00:00");
        condition(engine, "rim_invoice", "rim_invoice.saler_name", "is null", null);
        assertEquals(Arrays.asList("I2"), hits(engine));
        engine.getDynamicObjectCollection("queryconfigentity").clear();
        rule(engine, "rim_invoice.saler_name", "!=", "finalValue", "null");
        assertEquals(Arrays.asList("I1"), hits(engine));
        // Rules combine: 5000 lies in [5000, 7000], so not in also drops I1 and nothing is left.
        rule(engine, "rim_invoice.amount", "not in", "finalValue", "[5000, 7000]");
        assertTrue(hits(engine).isEmpty());
        // With true as the second argument, the first row for a fresh engine holds the amount as a
        // BigDecimal, here 5000.
        assertEquals(new BigDecimal("5000"), InvoiceAuditService.getInstance(",3,").queryInvoices(engine("D", ",3,"), true).get(0).get("amount"));
        assertNull(InvoiceAuditService.getInstance(" "));

        for (String[] bad : new String[][]{{"no_such", "no_such.id", "实体no_such不存在"}, {"rim_invoice", "rim_invoice.amount", "条件运算符~不存在"}}) {
            DynamicObject broken = engine("E", ",3,");
            condition(broken, bad[0], bad[1], "=", "1");
            // The operator is cleared. For the unknown entity it is set back and no_such is added
            // as a source, so that case fails on the entity and not on the operator.
            broken.getDynamicObjectCollection("queryconfigentity").get(0).set("conditionbasedata", null);
            if (bad[0].equals("no_such")) {
                broken.getDynamicObjectCollection("sourceentity").addNew().set("source_code", "no_such");
                broken.getDynamicObjectCollection("queryconfigentity").get(0).set("conditionbasedata", pkOf("irew_condition", "="));
            }
            // fail is reached only if nothing is thrown; its AssertionError is not caught, while a
            // KDBizException must carry the expected text.
            try {
                hits(broken);
                fail();
            } catch (KDBizException e) {
                assertEquals(bad[2].replace("~", "null"), e.getMessage());
            }
        }
    }
}
