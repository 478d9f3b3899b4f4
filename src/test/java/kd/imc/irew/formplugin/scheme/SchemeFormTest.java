/*
 * Tests the irew_scheme form opened through behindLicence. It covers the engine and org pickers
 * filtered by check type and permission, condition rows with field, operator and value pickers,
 * the five-row condition cap, save validation, and a warning when a stored scheme has the same
 * engines and orgs. Engines are stored with comma-wrapped check types such as ",1,", while the
 * scheme takes a bare value such as "3".
 */
package kd.imc.irew.formplugin.scheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.irew.HostTestCase;
import kd.imc.irew.formplugin.RimPermItemEnum;

/** The scheme form, its conditions and its save check, behind the licence. */
public class SchemeFormTest extends HostTestCase {

    private static List<String> numbers(List<DynamicObject> rows) {
        return rows.stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    /**
     * Opens the licensed scheme form with number and check type set, and leaves the other fields
     * to the caller.
     */
    private static FormView newScheme(String number, String checkType) {
        FormView scheme = behindLicence(form("irew_scheme"));
        scheme.type("number", number);
        scheme.type("check_type", checkType);
        return scheme;
    }

    @Test
    public void schemeFormFiltersEnginesAndOrgsAndChecksItsFields() {
        save("irew_engine", "number", "E1", "check_type", ",1,");
        save("irew_engine", "number", "E2", "check_type", ",2,");
        save("irew_engine", "number", "E3", "check_type", ",3,");
        FormView scheme = behindLicence(form("irew_scheme"));
        // Without a check type, add_engine returns false and tips.
        assertFalse(scheme.clickItem("add_engine"));
        assertEquals(Arrays.asList("tip: 请先选择业务环节。"), scheme.getNotifications());

        // Check type "3" rebuilds the chek_level combo, whose first caption is asserted.
        scheme.type("check_type", "3");
        assertEquals("高风险", ((ComboEdit) scheme.getControl("chek_level")).getComboItems().get(0).getCaption().getLocaleValue());
        // With check type 3 the engine F7 offers E1 and E3 but not E2. Once E1 is on row 0, row 1
        // offers only E3, so an engine cannot be chosen twice.
        assertTrue(scheme.clickItem("add_engine"));
        assertEquals(Arrays.asList("E1", "E3"), numbers(scheme.f7("engine", 0, pkOf("irew_engine", "E1"))));
        scheme.clickItem("add_engine");
        assertEquals(Arrays.asList("E3"), numbers(scheme.f7("engine", 1)));

        // After user 7 is granted view permission on org 2, the org F7 returns only org "200".
        PermissionServiceHelper.grant(7L, 2L, "irew_scheme", RimPermItemEnum.ITEM_VIEW.getPermId());
        assertEquals(Arrays.asList("200"), numbers(scheme.f7("mul_use_org", 0)));

        // Six clicks leave five condition rows. Save then fails with a tip naming the missing
        // header fields.
        for (int i = 0; i < 6; i++) {
            scheme.clickItem("add_condition");
        }
        assertEquals(5, scheme.getModel().getEntryRowCount("condition_entity"));
        assertFalse(scheme.invokeOperation("save"));
        assertEquals("tip: 请填写检测时间范围.检测频率.开始时间.适用组织。", scheme.getNotifications().get(2));
        // Clearing the check type empties engine_entry, since the chosen engines depend on it.
        scheme.type("check_type", null);
        assertEquals(0, scheme.getModel().getEntryRowCount("engine_entry"));
    }

    @Test
    public void conditionsTakeAFieldAnOperatorAndAValue() {
        FormView scheme = newScheme("S1", "1");
        scheme.clickItem("add_condition");
        // Clicking the value before a field gives a message. Picking a field then resets the old
        // value to a single space, and the key drops the entity prefix.
        scheme.click("condition_val");
        assertEquals(Arrays.asList("message: 该行字段为空或不存在于元数据中"), scheme.getNotifications());
        scheme.type("condition_val", "旧值", 0);
        scheme.click("condition_key");
        scheme.getShownForm().doubleClickNode("tv_fields", "rim_invoice.items.goods_name");
        assertEquals("items.goods_name", scheme.getModel().getValue("condition_key", 0));
        assertEquals(" ", scheme.getModel().getValue("condition_val", 0));
        assertEquals(Arrays.asList("=", "!=", "in", "not in", "like", "is null", "is not null"),
                numbers(scheme.f7("condition", 0, pkOf("irew_condition", "like"))));

        // A date field offers ordering operators without in or like.
        scheme.clickItem("add_condition");
        scheme.click("condition_key");
        scheme.getShownForm().doubleClickNode("tv_fields", "rim_invoice.issue_date");
        assertEquals(Arrays.asList("=", ">", ">=", "<", "<=", "is null", "is not null"), numbers(scheme.f7("condition", 1)));

        // An org field with "in" stores the names and ids as bracketed lists.
        scheme.clickItem("add_condition");
        scheme.click("condition_key");
        scheme.getShownForm().doubleClickNode("tv_fields", "rim_invoice.org");
        scheme.f7("condition", 2, pkOf("irew_condition", "in"));
        scheme.click("condition_val");
        scheme.getShownForm().selectRows(1L, 2L);
        scheme.getShownForm().confirmLookup();
        assertEquals("[总部, 分公司]", scheme.getModel().getValue("condition_val", 2));
        assertEquals("[1, 2]", scheme.getModel().getValue("condition_val_hide", 2));

        // The id field offers both != and ordering operators.
        scheme.clickItem("add_condition");
        scheme.click("condition_key");
        scheme.getShownForm().doubleClickNode("tv_fields", "rim_invoice.id");
        assertEquals("id", scheme.getModel().getValue("condition_key", 3));
        assertEquals(Arrays.asList("=", "!=", ">", ">=", "<", "<=", "is null", "is not null"), numbers(scheme.f7("condition", 3)));

        // A like condition with a blank value blocks save with a row-1 tip.
        scheme.type("mul_entity_type", Arrays.asList(pkOf("bos_entityobject", "rim_invoice")));
        assertFalse(scheme.invokeOperation("save"));
        assertTrue(scheme.getNotifications().contains("tip: 查询条件分录第1行，条件是模糊匹配时，值不能为空。"));

        // A text value entered in the dialog fills condition_val_hide too. After an engine row is
        // added, save passes.
        scheme.focusRow("condition_entity", 0);
        scheme.click("condition_val");
        scheme.getShownForm().type("textfield", "办公");
        scheme.getShownForm().click("btnok");
        assertEquals("办公", scheme.getModel().getValue("condition_val_hide", 0));
        scheme.clickItem("add_engine");
        scheme.type("engine", save("irew_engine", "number", "E1", "check_type", ",1,").getPkValue(), 0);
        assertTrue(scheme.invokeOperation("save"));
    }

    @Test
    public void savingWarnsOfAStoredSchemeWithTheSameEnginesAndScope() {
        // S1 is stored with check type 3, org 1 and the engine.
        DynamicObject engine = save("irew_engine", "number", "E1", "check_type", ",1,");
        DynamicObject stored = BusinessDataServiceHelper.newDynamicObject("irew_scheme");
        stored.set("number", "S1");
        stored.set("check_type", "3");
        stored.set("mul_use_org", Arrays.asList(1L));
        stored.getDynamicObjectCollection("engine_entry").addNew().set("engine", engine);
        MemoryStore.save(stored);

        // Saving S2 for org 1 succeeds but warns and names S1. S3 for org 2 saves without the
        // warning.
        for (long org : new long[]{1L, 2L}) {
            FormView scheme = newScheme("S" + (org + 1), "3");
            scheme.type("date_range", "1");
            scheme.type("frequency", "1");
            scheme.type("start_date", new Date());
            scheme.type("mul_use_org", Arrays.asList(org));
            scheme.clickItem("add_engine");
            scheme.type("engine", engine.getPkValue(), 0);
            assertTrue(scheme.invokeOperation("save"));
            assertEquals(org == 1L, scheme.getNotifications().contains("warning: 存在相同组织和引擎的预警方案：[S1]，请检查。"));
        }
        // Both new schemes were stored despite the warning, giving three.
        assertEquals(3, MemoryStore.load("irew_scheme").size());
    }
}
