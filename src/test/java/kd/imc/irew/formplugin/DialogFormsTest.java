/*
 * Opens each dialog with custom params and checks what it shows and returns. The dialogs are the
 * two field-tree choosers, the value input, the rule field picker, the date range and handling
 * note dialogs, and the field value picker. The last test checks that the scheme form and list are
 * refused without a licence.
 */
package kd.imc.irew.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.imc.irew.HostTestCase;

/** The dialog forms. */
public class DialogFormsTest extends HostTestCase {

    private static String tree() {
        // Root rim_invoice with two field children, amount then invoice_no, serialized to JSON for
        // the treenodes param.
        TreeNode root = new TreeNode("", "rim_invoice", "发票");
        root.addChild(new TreeNode("rim_invoice", "rim_invoice.amount", "金额"));
        root.addChild(new TreeNode("rim_invoice", "rim_invoice.invoice_no", "发票号码"));
        return SerializationUtils.toJsonString(root);
    }

    @Test
    public void fieldChooserReturnsTheChosenNode() {
        // Passing selectfieldvalue hides the control of that name; without it the control shows.
        FormView view = open("irew_choose_field", "treenodes", tree(), "selectfieldvalue", "rim_invoice", "rowindex", 0);
        TreeView tree = view.getControl("tv_fields");
        assertEquals("rim_invoice.amount", tree.getNodes().get(0).getChildren().get(0).getId());
        assertFalse(view.isVisible("selectfieldvalue"));
        // A click selects the node, and OK returns its id and closes.
        view.clickNode("tv_fields", "rim_invoice.amount");
        view.click("btnok");
        assertEquals("rim_invoice.amount", view.getReturnData());
        assertTrue(view.isClosed());

        // Without treenodes the tree has a single node with id 0; double-clicking it keeps the
        // dialog open, and OK returns an empty result.
        FormView empty = open("irew_choose_field", "rowindex", 1);
        assertEquals("0", ((TreeView) empty.getControl("tv_fields")).getNodes().get(0).getId());
        assertTrue(empty.isVisible("selectfieldvalue"));
        empty.doubleClickNode("tv_fields", "0");
        assertFalse(empty.isClosed());
        empty.click("btnok");
        assertEquals("", empty.getReturnData());

        FormView doubleClicked = open("irew_choose_field", "treenodes", tree(), "rowindex", -1);
        // Double-clicking a field node returns it without OK.
        doubleClicked.doubleClickNode("tv_fields", "rim_invoice.invoice_no");
        assertEquals("rim_invoice.invoice_no", doubleClicked.getReturnData());

        FormView cancelled = open("irew_choose_field", "treenodes", tree(), "rowindex", -1);
        // Cancel closes with no return data even after a node was clicked.
        cancelled.clickNode("tv_fields", "rim_invoice.amount");
        cancelled.click("btncancel");
        assertTrue(cancelled.isClosed());
        assertNull(cancelled.getReturnData());
    }

    @Test
    public void queryFieldChooserReturnsOneIdOrTheCheckedList() {
        // In single mode the clicked node's id is the result.
        FormView single = open("irew_choose_query_field", "treenodes", tree(), "ismulti", "false");
        single.clickNode("tv_fields", "rim_invoice.amount");
        single.click("btnok");
        assertEquals("rim_invoice.amount", single.getReturnData());

        // nodeids pre-checks nodes; clicking the entity node and checking id 0 add nothing, and OK
        // returns the checked field ids joined by commas.
        FormView multi = open("irew_choose_query_field", "treenodes", tree(), "ismulti", "true", "nodeids", "rim_invoice.amount");
        TreeView tree = multi.getControl("tv_fields");
        assertEquals(Arrays.asList("rim_invoice.amount"), tree.getTreeState().getCheckedNodeIds());
        multi.clickNode("tv_fields", "rim_invoice");
        multi.checkNode("tv_fields", "0", true);
        multi.checkNode("tv_fields", "rim_invoice.invoice_no", true);
        multi.click("btnok");
        assertEquals("rim_invoice.amount,rim_invoice.invoice_no", multi.getReturnData());
    }

    @Test
    public void valueInputShowsOneControlAndReturnsValueAndName() {
        ComboProp invoiceType = (ComboProp) EntityMetadataCache.getDataEntityType("rim_invoice").getProperty("invoice_type");
        // A combo field with multiSelect shows only the multi combo, filled with the three invoice
        // types from rim_invoice's metadata.
        FormView combo = open("irew_input_value", "fieldType", "ComboProp", "comboItems", invoiceType.getComboItems(),
                "multiSelect", true, "fieldName", "发票类型");
        assertTrue(combo.isVisible("mulcombofield"));
        assertFalse(combo.isVisible("combofield"));
        assertFalse(combo.isVisible("textfield"));
        assertEquals(3, ((ComboEdit) combo.getControl("mulcombofield")).getComboItems().size());
        // Multi combo values come as ,1,,3,; the result has value 1,3 and the two captions joined
        // the same way.
        combo.type("mulcombofield", ",1,,3,");
        combo.click("btnok");
        Map<String, String> expected = new HashMap<>();
        expected.put("value", "1,3");
        expected.put("name", "增值税专用发票,电子发票");
        assertEquals(expected, combo.getReturnData());

        FormView date = open("irew_input_value", "fieldType", "DateTimeProp", "multiSelect", false, "fieldName", "开票日期",
                "condition", ">");
        // For a date field with condition >, the first date type item is 999. Choosing it shows
        // the date picker, and the picked time comes back as yyyy-MM-dd HH:mm:ss text.
        assertEquals("999", ((ComboEdit) date.getControl("date_type")).getComboItems().get(0).getValue());
        date.type("date_type", "999");
        assertTrue(date.isVisible("datefield"));
        Date picked = new Date(1767225600000L);
        date.type("datefield", picked);
        date.click("btnok");
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(picked), ((Map<?, ?>) date.getReturnData()).get("value"));

        FormView single = open("irew_input_value", "fieldType", "ComboProp", "comboItems", invoiceType.getComboItems(),
                "multiSelect", false, "fieldName", "发票类型");
        // OK with nothing chosen gives a tip naming the field, returns nothing and keeps the
        // dialog open.
        single.click("btnok");
        assertEquals(Arrays.asList("tip: 发票类型不能为空"), single.getNotifications());
        assertNull(single.getReturnData());
        assertFalse(single.isClosed());
    }

    @Test
    public void ruleFieldPickerReturnsTheEntityFieldAndRow() {
        Map<String, Object> amount = new HashMap<>();
        amount.put("query_entity", "rim_invoice");
        amount.put("query_entity_name", "发票");
        amount.put("query_field", "amount");
        amount.put("query_field_name", "金额");
        Map<String, Object> other = new HashMap<>(amount);
        other.put("query_entity", "bos_org");
        Map<String, Object> noField = new HashMap<>(amount);
        noField.remove("query_field");
        // Three entries give two grid rows; choosing row 1 leaves the picker open, while row 0
        // returns entity.field with the rowIndex passed in.
        FormView view = open("irew_engine_rule_return", "entityCode", "rim_invoice",
                "queryFieldCollect", Arrays.asList(amount, other, noField), "rowIndex", 2);
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        view.focusRow("entryentity", 1);
        view.click("chose_btn");
        assertFalse(view.isClosed());
        view.focusRow("entryentity", 0);
        view.click("chose_btn");
        Map<String, Object> expected = new HashMap<>();
        expected.put("returnField", "rim_invoice.amount");
        expected.put("rowIndex", 2);
        assertEquals(expected, view.getReturnData());
    }

    @Test
    public void dateRangeNeedsBothDatesWithinAYear() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        FormView view = open("irew_scheme_daterange");
        view.click("btnok");
        assertEquals(Arrays.asList("tip: 请填写开始时间。"), view.getNotifications());
        // An end a year and a day after the start is refused with a tip and cleared; an end 364
        // days after the start is accepted.
        view.type("start_date", format.parse("2026-01-01"));
        view.type("end_date", format.parse("2027-01-02"));
        assertEquals("tip: 开始时间和结束时间不能超过一年。", view.getNotifications().get(1));
        assertNull(view.getModel().getValue("end_date"));
        view.type("end_date", format.parse("2026-12-31"));
        view.click("btnok");
        // The result is a JSON object with startDate and endDate.
        JSONObject returned = (JSONObject) view.getReturnData();
        assertEquals(format.parse("2026-01-01"), returned.getDate("startDate"));
        assertEquals(format.parse("2026-12-31"), returned.getDate("endDate"));
    }

    @Test
    public void handlingNoteIsSubmitted() {
        FormView view = open("irew_add_handle_explain");
        view.type("handle_explain", "已核实");
        // Submit returns the note with return type submit, then closes.
        view.click("submit");
        JSONObject returned = (JSONObject) view.getReturnData();
        assertEquals("已核实", returned.getString("handleExplain"));
        assertEquals("submit", returned.getString("returnType"));
        assertTrue(view.isClosed());
    }

    @Test
    public void fieldValuePickerListsInvoiceFieldsAndOpensTheirValueForm() {
        FormView view = open("irew_basedata");
        // Items read key=caption-property type for rim_invoice's fields, e.g. org=组织-BasedataProp;
        // no item has the key items.
        List<String> captions = ((ComboEdit) view.getControl("combofield")).getComboItems().stream()
                .map(item -> item.getValue() + "=" + item.getCaption()).collect(Collectors.toList());
        assertTrue(captions.contains("org=组织-BasedataProp"));
        assertTrue(captions.contains("goods_name=货物名称-TextProp"));
        assertFalse(captions.stream().anyMatch(c -> c.startsWith("items=")));

        // For a basedata field such as org, bar_choose opens a list of its entity, bos_org, in
        // flexpanelap.
        view.type("combofield", "org");
        view.clickItem("bar_choose");
        ListShowParameter list = (ListShowParameter) view.getShownForm().getFormShowParameter();
        assertEquals("bos_org", list.getBillFormId());
        assertEquals("flexpanelap", list.getOpenStyle().getTargetKey());

        // For amount it opens the value input, showing the decimal control and not the text
        // control.
        view.type("combofield", "amount");
        view.clickItem("bar_choose");
        FormView input = view.getShownForm();
        assertEquals("irew_input_value", input.getFormShowParameter().getFormId());
        assertTrue(input.isVisible("decimalfield"));
        assertFalse(input.isVisible("textfield"));
    }

    @Test
    public void schemeFormAndListAreRefusedWithoutLicence() {
        // Opened normally, both the form and the list are cancelled with a notice mentioning
        // 未获得许可.
        FormView form = open("irew_scheme");
        assertFalse(form.isOpened());
        assertTrue(form.getNotifications().get(0).contains("未获得许可"));
        FormView list = openList("irew_scheme");
        assertFalse(list.isOpened());
        assertTrue(list.getNotifications().get(0).contains("未获得许可"));
    }
}
