/*
 * Drives a query-scheme form whose entry rows each hold a field path on rim_invoice
 * (condition_key), an operator basedata (condition), and a value kept as display text
 * (condition_val) and raw value (condition_val_hide). Clicking condition_key opens a field-tree
 * picker, and the "entity_filed" callback writes back the picked path and resets that row's
 * operator and values. The operator F7 list is narrowed by the field's property type, which
 * getProp4InvoiceMain resolves. Clicking condition_val opens a basedata list or the
 * irew_input_value form, and closedCallBack writes the result to the entry's current row. Save is
 * blocked while a row needing a value has none.
 */
package kd.imc.irew.formplugin.scheme;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.query.QueryEntityParseHelper;
import kd.bos.designer.query.QueryEntityTreeBuildParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.imc.irew.common.query.QueryCondition;

import org.apache.commons.lang.StringUtils;

public class SchemeFormConditionPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject event) {
        // The listener is attached only when the form actually contains a condition control.
        BasedataEdit condition = this.getControl("condition");
        if (null != condition) {
            condition.addBeforeF7SelectListener(this);
        }
        // These keys route clicks on the field and value cells to click().
        this.addClickListeners("condition_key");
        this.addClickListeners("condition_val");
    }

    // 校验要求输入值的条件是否已经输入值
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (StringUtils.equals(operateKey, "save")) {
            int count = this.getModel().getEntryRowCount("condition_entity");
            String tips = ResManager.loadKDString("查询条件分录第%d行，条件是%s时，值不能为空。",
                    "SchemeFormConditionPlugin_0", "imc-irew-formplugin");
            // Rows without an operator are skipped, and the loop stops at the first failing row.
            // The tip shows the row 1-based, so index 0 is reported as row 1.
            for (int index = 0; index < count; index++) {
                DynamicObject condition = (DynamicObject) this.getModel().getValue("condition", index);
                if (condition != null) {
                    String number = condition.getString("number");
                    // These two operators take no operand, so their rows need no value.
                    if (StringUtils.equals(number, "is null") || StringUtils.equals(number, "is not null")){
                        continue;
                    }
                    String value = (String) this.getModel().getValue("condition_val",index);
                    // isBlank also catches the single space that propertyChanged and the field
                    // callback write when they clear a value.
                    if (StringUtils.isBlank(value)) {
                        String name = condition.getString("name");
                        this.getView().showTipNotification(String.format(tips, index + 1, name));
                        args.setCancel(true);
                        return;
                    }
                }
            }
        }
    }

    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "condition_key":
                showQueryFieldModifyValForm();
                break;
            case "condition_val":
                // The value is chosen for the entry's current row, which must also be where
                // closedCallBack later writes the result.
                int index = this.getModel().getEntryCurrentRowIndex("condition_entity");
                String condition_key = (String) this.getModel().getValue("condition_key", index);
                // Null when the path's first segment is not a rim_invoice property, or when an
                // entry segment names no child property.
                IDataEntityProperty prop = getProp4InvoiceMain(condition_key);
                if(prop == null){
                    this.getView().showMessage(ResManager.loadKDString("该行字段为空或不存在于元数据中", "SchemeFormConditionPlugin_1",
                            "imc-irew-formplugin"));
                    return;
                }
                DynamicObject conditionbasedata = (DynamicObject)this.getModel().getValue("condition",index);
                // Nothing opens while the row has no operator.
                if(conditionbasedata != null){
                    String queryCondition = conditionbasedata.getString("number");
                    if ("is null".equals(queryCondition) || "is not null".equals(queryCondition)){
                        this.getView().showMessage(ResManager.loadKDString("条件为空或不为空无需填写值", "SchemeFormConditionPlugin_2",
                                "imc-irew-formplugin"));
                        return;
                    }
                    // A basedata field opens a list of its referenced entity, so the value is
                    // picked from real records.
                    if(prop instanceof BasedataProp){
                        ListShowParameter lsp = ShowFormHelper.createShowListForm(((BasedataProp)prop).getBaseEntityId(),
                                true, 2);
                        // The set operators in and not in allow several selections, and every
                        // other operator allows one.
                        if("in".equals(queryCondition)||"not in".equals(queryCondition)){
                            lsp.setMultiSelect(true);
                        }else{
                            lsp.setMultiSelect(false);
                        }
                        // This action id sends the list result to the irew_input_value_base branch
                        // of closedCallBack.
                        CloseCallBack closeCallBack = new CloseCallBack(this, "irew_input_value_base");
                        lsp.setCloseCallBack(closeCallBack);
                        this.getView().showForm(lsp);
                    }else{
                        FormShowParameter param = new FormShowParameter();
                        param.getOpenStyle().setShowType(ShowType.Modal);
                        param.setFormId("irew_input_value");
                        JSONObject businessParam = new JSONObject();
                        // The input form receives the property's simple class name, such as
                        // ComboProp, the combo items when present, the multi-select flag, and the
                        // field's name and operator.
                        businessParam.put("fieldType",prop.getClass().getSimpleName());
                        if(prop instanceof ComboProp){
                            businessParam.put("comboItems",((ComboProp) prop).getComboItems());
                        }
                        if("in".equals(queryCondition)||"not in".equals(queryCondition)){
                            businessParam.put("multiSelect",Boolean.TRUE);
                        }else{
                            businessParam.put("multiSelect",Boolean.FALSE);
                        }
                        businessParam.put("fieldName",prop.getDisplayName().getLocaleValue());
                        businessParam.put("fieldId",prop.getName());
                        businessParam.put("condition",queryCondition);
                        param.setCustomParams(businessParam);
                        CloseCallBack closeCallBack = new CloseCallBack(this, "irew_input_value");
                        param.setCloseCallBack(closeCallBack);
                        this.getView().showForm(param);
                    }
                }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String key = args.getProperty().getName();
        // Only the first change-set entry is read, which gives the row that was edited.
        int row = args.getChangeSet()[0].getRowIndex();
        switch (key) {

            case "condition":
                // A new operator may need a different kind of value, so both value columns are
                // reset to a single space.
                this.getModel().setValue("condition_val", " ", row);
                this.getModel().setValue("condition_val_hide", " ", row);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String key = evt.getActionId();
        // Every branch writes to the entry's current row, and writes are skipped when no row is
        // current (index below 0).
        int selectRowIndex = this.getModel().getEntryCurrentRowIndex("condition_entity");

        switch (key) {
            case "irew_input_value":
                HashMap<String, Object> returnFieldNames = (HashMap<String, Object>) evt.getReturnData();
                if (returnFieldNames == null) {
                    return;
                }
                String returnName = (String) returnFieldNames.get("name");
                String returnValue = (String) returnFieldNames.get("value");
                // The result is ignored when the name and value are both empty, or when both are
                // the literal text "null".
                if((StringUtils.isEmpty(returnName) && StringUtils.isEmpty(returnValue)) || ("null".equals(returnName) && "null".equals(returnValue))){
                    return;
                }
                if (selectRowIndex >= 0) {
                    // When the returned name equals the localized custom label, the raw value is
                    // shown instead of the label.
                    if (ResManager.loadKDString("自定义", "SchemeFormConditionPlugin_3",
                            "imc-irew-formplugin").equals(returnName)) {
                        returnName = returnValue;
                    }
                    this.getModel().setValue("condition_val_hide", returnValue, selectRowIndex);
                    this.getModel().setValue("condition_val", returnName, selectRowIndex);
                }
                break;
            case "entity_filed":
                if (selectRowIndex >= 0) {
                    String selectFieldNumber = (String) evt.getReturnData();
                    if (StringUtils.isNotEmpty(selectFieldNumber)) {
                        // The text up to the first dot is dropped, so "rim_invoice.items.amount"
                        // becomes "items.amount". Without a dot, indexOf gives -1 and the +1 keeps
                        // the whole string.
                        String fieldPath = selectFieldNumber.substring(selectFieldNumber.indexOf(".") + 1);
                        IDataEntityProperty field = getProp4InvoiceMain(fieldPath);
                        // The path is rebuilt by prefixing each parent type name until rim_invoice
                        // or the root is reached. A field in entry items therefore yields
                        // "items.amount", and a header field yields just its own name.
                        StringBuilder sb = new StringBuilder(field.getName());
                        IDataEntityType parent = field.getParent();
                        while (parent != null) {
                            if (!StringUtils.equals("rim_invoice",parent.getName())) {
                                sb.insert(0, ".");
                                sb.insert(0, parent.getName());
                                parent = parent.getParent();
                            }else {
                                break;
                            }
                        }
                        selectFieldNumber = sb.toString();
                        if (!StringUtils.isEmpty(selectFieldNumber)) {
                            this.getModel().setValue("condition_key", selectFieldNumber, selectRowIndex);
                            // The operator and values are cleared because the operator list
                            // depends on the field's type.
                            this.getModel().setValue("condition", null, selectRowIndex);
                            this.getModel().setValue("condition_val", " ", selectRowIndex);
                            this.getModel().setValue("condition_val_hide", " ", selectRowIndex);
                        }
                    }
                }
                break;
            case "irew_input_value_base":
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
                if(returnData == null){
                    return;
                }
                // Primary keys and names are collected in selection order into parallel lists, and
                // each key is cast to Long.
                List<Object> idlist = new ArrayList<>(8);
                List<String> namelist =  new ArrayList<>(8);
                for (int i = 0; i < returnData.size(); i++) {
                    ListSelectedRow listSelectedRow = returnData.get(i);
                    String name = listSelectedRow.getName();
                    Long pkValue = (Long)listSelectedRow.getPrimaryKeyValue();
                    idlist.add(pkValue);
                    namelist.add(name);
                }
                if(selectRowIndex >= 0){
                    this.getModel().setValue("condition_val_hide", idlist, selectRowIndex);
                    this.getModel().setValue("condition_val", namelist, selectRowIndex);
                }
                break;
        }
    }

    /***
     * 过滤条件
     *
     * */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propertyName = event.getProperty().getName();
        if ("condition".equals(propertyName)) {
            int row = event.getRow();
            String propKey = (String)this.getModel().getValue("condition_key",row);
            if (StringUtils.isEmpty(propKey)) {
                // With no field chosen, the list is restricted to operators numbered "*" and a
                // hint asks for the field first.
                event.getCustomQFilters().add(new QFilter("number", "=","*"));
                this.getView().showMessage(ResManager.loadKDString("请先选择该行实体字段", "SchemeFormConditionPlugin_4",
                        "imc-irew-formplugin"));
                return;
            }
            // Types are tested in this order: unknown path gives text operators, DateTimeProp
            // gives date, Long, Decimal or Integer gives decimal, ComboProp gives combo, and
            // anything else gives text. setCustomQFilters replaces any filters already on the
            // event.
            IDataEntityProperty prop = getProp4InvoiceMain(propKey);
            List<QFilter> qFilters = Lists.newArrayList();
            if(prop == null){
                qFilters.add(
                        new QFilter("number", "in", QueryCondition.textTypeList));
            }else if (prop instanceof DateTimeProp) {
                qFilters.add(
                        new QFilter("number", "in", QueryCondition.dateTypeList));
            }else if(prop instanceof LongProp || prop instanceof DecimalProp ||  prop instanceof IntegerProp){
                qFilters.add(
                        new QFilter("number", "in", QueryCondition.decimalTypeList));
            }else if(prop instanceof ComboProp){
                qFilters.add(
                        new QFilter("number", "in", QueryCondition.comboTypeList));
            }else{
                qFilters.add(
                        new QFilter("number", "in", QueryCondition.textTypeList));
            }
            event.setCustomQFilters(qFilters);
        }
    }

    /**
     * 通过 验证基础属性字段是否存在于 发票主表 获取 属性字段 配置
     *
     * @param propKey 属性字段
     * @return 属性字段配置
     */
    private IDataEntityProperty getProp4InvoiceMain(String propKey) {
        // The path is split on dots and its first segment is looked up on rim_invoice. The walk
        // goes deeper only while the current property is an EntryProp, so "items.amount" resolves
        // the child amount of entry items. When the first segment is not an entry, later segments
        // are ignored and the top-level property is returned.
        DataEntityPropertyCollection propColl = EntityMetadataCache.getDataEntityType("rim_invoice").getProperties();
        String[] entityField = propKey.split("\\.");
        IDataEntityProperty prop = propColl.get(entityField[0]);
        int i = 1;
        while (i < entityField.length && prop instanceof EntryProp) {
            DataEntityPropertyCollection entityItems = ((EntryProp) prop).getDynamicCollectionItemPropertyType().getProperties();
            prop = entityItems.get(entityField[i]);
            i++;
        }
        return prop;
    }

    /**
     * @param mainEntityType 实体类型
     * @return 字段树
     * <p>
     * 这个tree会自动添加分录、基础资料和辅助资料
     */
    private TreeNode buildTreeNodesByEntityType(MainEntityType mainEntityType) {
        // Including the primary-key field lets the id column be chosen as a condition field.
        QueryEntityTreeBuildParameter parameter = new QueryEntityTreeBuildParameter(mainEntityType);
        parameter.setIncludePKField(true);
        return QueryEntityParseHelper
                .buildBillTreeNodes(parameter, true, ".id");
    }

    /**
     * 显示实体字段选择界面
     */
    private void showQueryFieldModifyValForm() {
        MainEntityType dt = EntityMetadataCache.getDataEntityType("rim_invoice");

        TreeNode childEntityFieldTreeNode = buildTreeNodesByEntityType(dt);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("irew_choose_field");
        // The tree is passed as JSON in custom params together with the alias and a row index of
        // -1. The chosen path returns through the "entity_filed" callback.
        String nodesJson = SerializationUtils.toJsonString(childEntityFieldTreeNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.getCustomParams().put("entityalias", "rim_invoice");
        showParameter.getCustomParams().put("entitynumber", "");
        showParameter.getCustomParams().put("selectfieldvalue", "rim_invoice");
        showParameter.getCustomParams().put("rowindex", -1);
        showParameter.setCloseCallBack(new CloseCallBack(this, "entity_filed"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }



}
