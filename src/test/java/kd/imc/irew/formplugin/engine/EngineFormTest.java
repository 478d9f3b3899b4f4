/*
 * Drives the irew_engine form and list through FormView and checks what a user would see. It
 * covers which panels show for new, preset and scheme-referenced engines, row caps on the source,
 * relation, condition and shown-field entries, and deletes that cascade from a source to rows
 * naming it. It also covers the field and operator pickers, save validation and list guards. Tests
 * that need a main entity start from newEngine, which fixes rim_invoice and check type ",3,", and
 * then add sources and fields through the same lookup and chooser dialogs a user opens. Stored
 * fixtures go through save and MemoryStore, and schemeUsing is how an engine becomes referenced by
 * a scheme.
 */
package kd.imc.irew.formplugin.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.imc.irew.HostTestCase;

/** The engine form, its entries, pickers, operator filters, save and list guard. */
public class EngineFormTest extends HostTestCase {

    /** A new custom engine on rim_invoice checking data sources. */
    private static FormView newEngine() {
        FormView engine = open("irew_engine");
        engine.type("number", "E1");
        engine.type("name", "金额核对");
        // Picks rim_invoice as the main entity at row 0. Without it, add_row_source1 refuses to
        // open its lookup, as the entries test shows.
        engine.f7("basedatafield", 0, pkOf("bos_entityobject", "rim_invoice"));
        // Check type ",3," hides the advconap panel, so forms built here start in that layout.
        engine.type("check_type", ",3,");
        return engine;
    }

    /**
     * Opens the source lookup from add_row_source1 and confirms all given bos_entityobject numbers
     * in one selection. The form decides which of them it keeps, so the caller must read the entry
     * afterwards to learn the result. It needs a main entity already set, or no form is shown to
     * select from.
     */
    private static void addSources(FormView engine, String... numbers) {
        engine.clickItem("add_row_source1");
        FormView list = engine.getShownForm();
        list.selectRows(Arrays.stream(numbers).map(n -> pkOf("bos_entityobject", n)).toArray());
        list.confirmLookup();
    }

    /** Clicks an entry text field and double-clicks a node of the field chooser it opens. */
    private static void pickField(FormView engine, String key, String nodeId) {
        engine.click(key);
        engine.getShownForm().doubleClickNode("tv_fields", nodeId);
    }

    /**
     * Ticks each node id in the chooser's tv_fields tree and then presses btnok, so all nodes
     * arrive as one import. The import is refused as a whole when it would pass the field cap.
     * Node ids are the entity number followed by a dotted field path, as in rim_invoice.org.name.
     */
    private static void importFields(FormView engine, String... nodeIds) {
        engine.clickItem("importfieldbtn");
        FormView chooser = engine.getShownForm();
        for (String nodeId : nodeIds) {
            chooser.checkNode("tv_fields", nodeId, true);
        }
        chooser.click("btnok");
    }

    /**
     * Reads one field from every row of an entry in row order, so a whole column can be compared
     * against a list in one assertion.
     */
    private static List<String> column(FormView view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    /**
     * Stores an irew_scheme numbered S1 whose engine_entry has one row pointing at the engine.
     * This reference is what makes the form lock and the list refuse to disable that engine.
     */
    private static DynamicObject schemeUsing(DynamicObject engine) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("irew_scheme");
        scheme.set("number", "S1");
        scheme.getDynamicObjectCollection("engine_entry").addNew().set("engine", engine);
        MemoryStore.save(scheme);
        return scheme;
    }

    @Test
    public void layoutFollowsSourceNumberAndCheckTypeAndUse() {
        FormView created = open("irew_engine");
        // A new engine defaults createorg to the org with pk 1L.
        assertEquals(1L, ((DynamicObject) created.getModel().getValue("createorg")).getPkValue());
        assertTrue(created.isVisible("advconap"));
        assertFalse(created.isVisible("advconap1"));
        // Check type values are comma-wrapped: ",3," hides advconap and ",1," brings it back.
        // advconap1 stays hidden while no scheme uses the engine.
        created.type("check_type", ",3,");
        assertFalse(created.isVisible("advconap"));
        created.type("check_type", ",1,");
        assertTrue(created.isVisible("advconap"));
        assertFalse(created.isVisible("advconap1"));

        // Source "1" marks a preset engine. For sys-012 the fs_sysrules group shows, but the
        // sys-013 group does not.
        FormView sys12 = openStored("irew_engine", save("irew_engine", "number", "sys-012", "source", "1").getPkValue());
        assertFalse(sys12.isVisible("advconap1"));
        assertTrue(sys12.isVisible("fs_sysrules"));
        assertFalse(sys12.isVisible("fs_sysrules013"));

        // The stored checkresult "1,3" is spread over the checkresult1 to checkresult3 checkboxes,
        // so 1 and 3 tick and 2 stays clear. Filling them on load must leave getDataChanged false.
        FormView sys13 = openStored("irew_engine", save("irew_engine", "number", "sys-013", "source", "1", "checkresult", "1,3").getPkValue());
        assertTrue(sys13.isVisible("fs_sysrules013"));
        assertEquals(Arrays.asList(true, false, true), Arrays.asList(sys13.getModel().getValue("checkresult1"),
                sys13.getModel().getValue("checkresult2"), sys13.getModel().getValue("checkresult3")));
        assertFalse(sys13.getModel().getDataChanged());

        // Once a scheme references the engine, advconap is swapped for advconap1 and its toolbar
        // is hidden. The main entity field is also disabled.
        DynamicObject used = save("irew_engine", "number", "E9", "source", "2", "check_type", ",3,");
        schemeUsing(used);
        FormView locked = openStored("irew_engine", used.getPkValue());
        assertFalse(locked.isVisible("advconap"));
        assertTrue(locked.isVisible("advconap1"));
        assertFalse(locked.isVisible("advcontoolbarap1"));
        assertFalse(locked.isEnabled("basedatafield"));
    }

    @Test
    public void entriesAreAddedWithinTheirLimitsAndDeletedWithTheirRows() {
        FormView engine = open("irew_engine");
        // With no main entity, the source lookup is refused with an error and no form opens.
        engine.clickItem("add_row_source1");
        assertEquals(Arrays.asList("error: 请先选择主实体"), engine.getNotifications());
        assertNull(engine.getShownForm());

        engine = newEngine();
        engine.clickItem("add_row_source1");
        // The source lookup list never offers irew_condition.
        assertFalse(((BillList) engine.getShownForm().getControl("billlistap")).refresh().stream()
                .anyMatch(r -> "irew_condition".equals(r.getString("number"))));
        // Registers irew_audit_result as a bos_entityobject so it can be picked as the third
        // source.
        save("bos_entityobject", "number", "irew_audit_result", "name", "审核结果", "tablename", "t_irew_audit_result");
        // Picking the main entity as a source is filtered out with an error, so only bos_org
        // lands.
        addSources(engine, "rim_invoice", "bos_org");
        assertEquals(Arrays.asList("bos_org"), column(engine, "sourceentity", "source_code"));
        assertTrue(engine.getNotifications().contains("error: 数据源不能与主实体相同，已自动过滤"));
        // bos_org is picked again but not duplicated, so after three lookups the entry holds
        // exactly three distinct sources.
        addSources(engine, "bos_org", "irew_false_check_log");
        addSources(engine, "irew_audit_result");
        assertEquals(Arrays.asList("bos_org", "irew_false_check_log", "irew_audit_result"), column(engine, "sourceentity", "source_code"));
        // A fourth lookup is refused because three sources is the limit.
        engine.clickItem("add_row_source1");
        assertEquals("error: 仅支持设置最多三个数据源", engine.getNotifications().get(engine.getNotifications().size() - 1));

        // Eleven clicks on each add button leave 10 relation rows and 5 condition rows, so clicks
        // past the cap add nothing.
        for (int i = 0; i < 11; i++) {
            engine.clickItem("add_row_source2");
            engine.clickItem("add_row_condition");
        }
        assertEquals(10, engine.getModel().getEntryRowCount("relationentity"));
        assertEquals(5, engine.getModel().getEntryRowCount("queryconfigentity"));
        // The main_entity combo lists the main entity first and then each source in entry order.
        assertEquals(Arrays.asList("rim_invoice", "bos_org", "irew_false_check_log", "irew_audit_result"),
                ((ComboEdit) engine.getControl("main_entity")).getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList()));

        // query_field drops the entity prefix, so rim_invoice.org.name becomes org.name.
        // query_field_name joins the captions with a dot.
        importFields(engine, "rim_invoice.amount", "rim_invoice.org.name", "bos_org.name");
        assertEquals(Arrays.asList("amount", "org.name", "name"), column(engine, "queryfieldentity", "query_field"));
        assertEquals(Arrays.asList("金额", "组织.名称", "名称"), column(engine, "queryfieldentity", "query_field_name"));

        // Relation row 0 and condition row 1 both name bos_org. Deleting that source therefore
        // takes 10 relations down to 9 and 5 conditions down to 4.
        engine.type("main_entity", "rim_invoice", 0);
        engine.type("source_entity", "bos_org", 0);
        engine.type("condition_entity", "bos_org", 1);
        engine.focusRow("sourceentity", 0);
        engine.clickItem("del_row_source1");
        assertEquals(Arrays.asList("irew_false_check_log", "irew_audit_result"), column(engine, "sourceentity", "source_code"));
        assertEquals(9, engine.getModel().getEntryRowCount("relationentity"));
        assertEquals(4, engine.getModel().getEntryRowCount("queryconfigentity"));
        // The bos_org.name shown field goes with its source, leaving the two rim_invoice fields.
        assertEquals(Arrays.asList("rim_invoice", "rim_invoice"), column(engine, "queryfieldentity", "query_entity"));
        // del_row_source4 removes the focused shown-field row, here amount.
        engine.clickItem("add_row_source");
        engine.focusRow("queryfieldentity", 0);
        engine.clickItem("del_row_source4");
        assertEquals(Arrays.asList("org.name"), column(engine, "queryfieldentity", "query_field"));

        // Deleting from the validation entry while it is empty gives an error rather than doing
        // nothing.
        engine.clickItem("del_row_valid");
        assertEquals("error: 请先维护发票数据校验规则", engine.getNotifications().get(engine.getNotifications().size() - 1));
    }

    @Test
    public void deletingASourceRemovesOnlyTheRelationsThatNameIt() {
        FormView engine = newEngine();
        save("bos_entityobject", "number", "irew_audit_result", "name", "审核结果", "tablename", "t_irew_audit_result");
        // The three relation rows hold no source, bos_org and irew_audit_result, in that order.
        addSources(engine, "bos_org", "irew_false_check_log", "irew_audit_result");
        engine.clickItem("add_row_source2");
        engine.type("main_entity", "rim_invoice", 0);
        engine.clickItem("add_row_source2");
        engine.type("main_entity", "rim_invoice", 1);
        engine.type("source_entity", "bos_org", 1);
        engine.clickItem("add_row_source2");
        engine.type("main_entity", "rim_invoice", 2);
        engine.type("source_entity", "irew_audit_result", 2);
        // Deleting bos_org removes only relation row 1. Deleting the next first source,
        // irew_false_check_log, matches no relation, so the row with an empty source is not
        // treated as naming it.
        engine.focusRow("sourceentity", 0);
        engine.clickItem("del_row_source1");
        assertEquals(Arrays.asList(null, "irew_audit_result"), column(engine, "relationentity", "source_entity"));
        engine.focusRow("sourceentity", 0);
        engine.clickItem("del_row_source1");
        assertEquals(Arrays.asList(null, "irew_audit_result"), column(engine, "relationentity", "source_entity"));
    }

    @Test
    public void shownFieldsMayReachTwentyButNotMore() {
        FormView engine = newEngine();
        // 18 blank rows plus 3 imports would make 21, so the whole import of three is refused.
        // Importing two then fills exactly 20.
        for (int i = 0; i < 18; i++) {
            engine.getModel().createNewEntryRow("queryfieldentity");
        }
        importFields(engine, "rim_invoice.amount", "rim_invoice.invoice_no", "rim_invoice.saler_name");
        assertEquals("error: 仅限添加20个查询字段", engine.getNotifications().get(engine.getNotifications().size() - 1));
        importFields(engine, "rim_invoice.amount", "rim_invoice.invoice_no");
        assertEquals(20, engine.getModel().getEntryRowCount("queryfieldentity"));
    }

    @Test
    public void pickersFillTheRowThatAskedAndRefuseBadPairs() {
        FormView engine = newEngine();
        addSources(engine, "bos_org");
        importFields(engine, "rim_invoice.amount", "bos_org.name");

        // pickField fills the most recently added relation row. Row 0 joins rim_invoice.org.id to
        // bos_org.id, and row 1 pairs the same field on the same entity, so its source side is
        // refused and left blank. Row 2 never gets a main field, so that cell stays empty while
        // its source field is still filled.
        engine.clickItem("add_row_source2");
        engine.type("main_entity", "rim_invoice", 0);
        engine.type("source_entity", "bos_org", 0);
        pickField(engine, "main_entity_field", "rim_invoice.org.id");
        pickField(engine, "source_entity_field", "bos_org.id");
        engine.clickItem("add_row_source2");
        engine.type("main_entity", "rim_invoice", 1);
        engine.type("source_entity", "rim_invoice", 1);
        pickField(engine, "main_entity_field", "rim_invoice.amount");
        pickField(engine, "source_entity_field", "rim_invoice.amount");
        engine.clickItem("add_row_source2");
        engine.type("source_entity", "bos_org", 2);
        pickField(engine, "source_entity_field", "bos_org.name");
        assertEquals(Arrays.asList("rim_invoice.org.id", "rim_invoice.amount", ""), column(engine, "relationentity", "main_entity_field"));
        assertEquals(Arrays.asList("bos_org.id", "", "bos_org.name"), column(engine, "relationentity", "source_entity_field"));
        assertTrue(engine.getNotifications().contains("error: 同一实体无法配置相同关系字段"));

        // A base-data field picked as rim_invoice.org.name is stored as rim_invoice.org. With
        // "in", condition_val opens a bos_org list, and picks 1 and 2 show names joined by ", "
        // while the ids go into condition_val_hide. With ">" on amount, a decimal dialog puts 100
        // in both cells.
        engine.clickItem("add_row_condition");
        engine.type("condition_entity", "rim_invoice", 0);
        pickField(engine, "entity_filed", "rim_invoice.org.name");
        engine.f7("conditionbasedata", 0, pkOf("irew_condition", "in"));
        engine.click("condition_val");
        FormView orgs = engine.getShownForm();
        assertEquals("bos_org", ((ListShowParameter) orgs.getFormShowParameter()).getBillFormId());
        orgs.selectRows(1L, 2L);
        orgs.confirmLookup();
        engine.clickItem("add_row_condition");
        engine.type("condition_entity", "rim_invoice", 1);
        pickField(engine, "entity_filed", "rim_invoice.amount");
        engine.f7("conditionbasedata", 1, pkOf("irew_condition", ">"));
        engine.click("condition_val");
        engine.getShownForm().type("decimalfield", "100");
        engine.getShownForm().click("btnok");
        assertEquals(Arrays.asList("rim_invoice.org", "rim_invoice.amount"), column(engine, "queryconfigentity", "entity_filed"));
        assertEquals(Arrays.asList("总部, 分公司", "100"), column(engine, "queryconfigentity", "condition_val"));
        assertEquals(Arrays.asList("1, 2", "100"), column(engine, "queryconfigentity", "condition_val_hide"));

        // invoice_field2 takes the focused row of the field list. With data_source2 set to
        // finalValue and ">", the decimal dialog value 500 fills both data_source_field2 and
        // finalvalue.
        engine.clickItem("add_row_source");
        engine.click("invoice_field2");
        FormView fields = engine.getShownForm();
        fields.focusRow("entryentity", 0);
        fields.click("chose_btn");
        engine.type("data_source2", "finalValue", 0);
        engine.f7("conditionbasedata1", 0, pkOf("irew_condition", ">"));
        engine.click("data_source_field2");
        engine.getShownForm().type("decimalfield", "500");
        engine.getShownForm().click("btnok");
        // The field picked from bos_org on row 1 does not match the amount type, so it is refused
        // with an error and the cell stays empty.
        engine.clickItem("add_row_source");
        engine.click("invoice_field2");
        engine.getShownForm().click("chose_btn");
        engine.type("data_source2", "bos_org", 1);
        engine.click("data_source_field2");
        engine.getShownForm().click("chose_btn");
        assertEquals(Arrays.asList("rim_invoice.amount", "rim_invoice.amount"), column(engine, "source_detail_entry", "invoice_field2"));
        assertEquals("error: 本行两个字段类型不一致", engine.getNotifications().get(engine.getNotifications().size() - 1));
        // finalValue with "in" on an org field opens a lookup instead of a dialog: names are shown
        // and ids are kept in finalvalue.
        engine.clickItem("add_row_source");
        engine.type("invoice_field2", "rim_invoice.org", 2);
        engine.type("data_source2", "finalValue", 2);
        engine.f7("conditionbasedata1", 2, pkOf("irew_condition", "in"));
        engine.click("data_source_field2");
        engine.getShownForm().selectRows(1L, 2L);
        engine.getShownForm().confirmLookup();
        assertEquals(Arrays.asList("500", "", "总部, 分公司"), column(engine, "source_detail_entry", "data_source_field2"));
        assertEquals(Arrays.asList("500", "", "1, 2"), column(engine, "source_detail_entry", "finalvalue"));
    }

    @Test
    public void operatorListsFollowTheFieldType() {
        FormView engine = newEngine();
        // Asking for operators before a field is picked returns an empty list and an error.
        engine.clickItem("add_row_condition");
        assertTrue(engine.f7("conditionbasedata", 0).isEmpty());
        assertEquals("error: 请先选择该行实体字段", engine.getNotifications().get(engine.getNotifications().size() - 1));
        engine.type("condition_entity", "rim_invoice", 0);
        // A date field offers equality, ordering and null checks, but not in or like.
        pickField(engine, "entity_filed", "rim_invoice.issue_date");
        assertEquals(Arrays.asList("=", ">", ">=", "<", "<=", "is null", "is not null"),
                engine.f7("conditionbasedata", 0).stream().map(r -> r.getString("number")).collect(Collectors.toList()));
        // A fresh source-detail row with no invoice field offers like. Once invoice_type is set,
        // like is dropped.
        engine.clickItem("add_row_source");
        assertEquals(Arrays.asList("=", "!=", "in", "not in", "like", "is null", "is not null"),
                engine.f7("conditionbasedata1", 0).stream().map(r -> r.getString("number")).collect(Collectors.toList()));
        engine.type("invoice_field2", "rim_invoice.invoice_type", 0);
        assertEquals(Arrays.asList("=", "!=", "in", "not in", "is null", "is not null"),
                engine.f7("conditionbasedata1", 0).stream().map(r -> r.getString("number")).collect(Collectors.toList()));
    }

    @Test
    public void saveRefusesAnIncompleteConfiguration() {
        FormView engine = newEngine();
        // The first failed save reports an empty shown-field list, and the next one an empty
        // relation list, so get(0) and get(1) pin that order.
        assertFalse(engine.invokeOperation("save"));
        assertEquals("error: 数据源关联设置中展示字段列表不能为空", engine.getNotifications().get(0));
        importFields(engine, "rim_invoice.amount");
        engine.clickItem("add_row_source");
        addSources(engine, "bos_org");
        engine.invokeOperation("save");
        assertEquals("error: 数据源关联设置中关系列表不能为空", engine.getNotifications().get(1));
        // The relation row has entities but no fields, and the condition row has an operator but
        // no value. Save fails with both errors, and nothing is stored.
        engine.clickItem("add_row_source2");
        engine.type("main_entity", "rim_invoice", 0);
        engine.type("source_entity", "rim_invoice", 0);
        engine.clickItem("add_row_condition");
        engine.type("condition_entity", "rim_invoice", 0);
        pickField(engine, "entity_filed", "rim_invoice.invoice_no");
        assertFalse(engine.invokeOperation("save"));
        engine.f7("conditionbasedata", 0, pkOf("irew_condition", "="));
        assertFalse(engine.invokeOperation("save"));
        assertTrue(engine.getNotifications().contains("error: 数据源关联设置中关系列表中存在未设置的数据源或主实体"));
        assertTrue(engine.getNotifications().contains("error: 查询条件设置第1行，值未填写"));
        assertTrue(MemoryStore.load("irew_engine").isEmpty());

        // Preset sys-012 refuses save with only expense_term set, and accepts it once over_year
        // and close_month are filled.
        FormView sys12 = openStored("irew_engine", save("irew_engine", "number", "sys-012", "source", "1").getPkValue());
        sys12.type("expense_term", "12");
        assertFalse(sys12.invokeOperation("save"));
        assertEquals("error: 请录入校验规则配置项", sys12.getNotifications().get(0));
        sys12.type("over_year", "1");
        sys12.type("close_month", "3");
        assertTrue(sys12.invokeOperation("save"));

        // sys-013 refuses save with no check result. The checkboxes rewrite checkresult, so
        // ticking 2 and 4 and then clearing 2 leaves "4".
        FormView sys13 = openStored("irew_engine", save("irew_engine", "number", "sys-013", "source", "1").getPkValue());
        assertFalse(sys13.invokeOperation("save"));
        assertEquals("tip: 请录入检测结果。", sys13.getNotifications().get(0));
        sys13.type("checkresult2", true);
        sys13.type("checkresult4", true);
        sys13.type("checkresult2", false);
        assertEquals("4", sys13.getModel().getValue("checkresult"));
        assertTrue(sys13.invokeOperation("save"));
    }

    @Test
    public void listGuardsPresetAndUsedEngines() {
        // The preset engine refuses delete, copy and disable, each with its own message in that
        // order.
        DynamicObject preset = save("irew_engine", "number", "sys-001", "name", "重复发票", "source", "1");
        DynamicObject used = save("irew_engine", "number", "E1", "name", "金额核对", "source", "2");
        DynamicObject free = save("irew_engine", "number", "E2", "name", "未使用", "source", "2");
        schemeUsing(used);
        FormView list = openList("irew_engine");
        list.selectRows(preset.getPkValue());
        for (String operation : new String[]{"delete", "copy", "disable"}) {
            assertFalse(list.invokeOperation(operation));
        }
        assertEquals(Arrays.asList("message: 无法删除系统预设引擎", "message: 系统预设引擎不可复制", "message: 系统预设引擎不可禁用"),
                list.getNotifications());
        // The referenced engine cannot be disabled, and its message, the fourth notification,
        // names the engine by its name.
        list.selectRows(used.getPkValue());
        assertFalse(list.invokeOperation("disable"));
        assertEquals("message: 金额核对被方案引用，不能被禁用", list.getNotifications().get(3));
        // An unused engine copies into a form with the same name but pk 0L. It can then be
        // disabled, which sets enable to "0", and deleted, which removes its record.
        list.selectRows(free.getPkValue());
        assertTrue(list.invokeOperation("copy"));
        FormView copy = list.getShownForm();
        assertEquals(Arrays.asList("未使用", 0L), Arrays.asList(copy.getModel().getValue("name"), copy.getModel().getDataEntity().getPkValue()));
        assertTrue(list.invokeOperation("disable"));
        assertEquals("0", MemoryStore.loadSingle(free.getPkValue(), "irew_engine").getString("enable"));
        assertTrue(list.invokeOperation("delete"));
        assertNull(MemoryStore.loadSingle(free.getPkValue(), "irew_engine"));
    }
}
