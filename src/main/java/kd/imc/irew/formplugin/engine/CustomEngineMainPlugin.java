/*
 * Drives the edit form of an audit engine rule. The source field picks a system-rule layout or a
 * custom-rule layout, and inside custom rules check_type picks either the invoice rule entry or a
 * set of data-source entries. The header's main entity and the sourceentity rows feed the
 * drop-down items of the relation, query-condition and comparison entries. Chooser forms opened by
 * click and itemClick send their picks back through closedCallBack under matching action ids.
 * Deleting a data source or a display field removes the rows that point at it, and saving runs
 * layered checks and a trial query first.
 */
package kd.imc.irew.formplugin.engine;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.designer.query.QueryEntityParseHelper;
import kd.bos.designer.query.QueryEntityTreeBuildParameter;
import kd.bos.designer.query.QueryEntityTreeNode;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.irew.common.engine.InvoiceAuditService;
import kd.imc.irew.common.query.MetadataUtil;
import kd.imc.irew.common.query.QueryCondition;
import kd.imc.irew.common.query.model.EntityField;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang.StringUtils;

/**
 * 自定义引擎规则表单插件
 */
public class CustomEngineMainPlugin extends AbstractBasePlugIn implements RowClickEventListener, BeforeF7SelectListener {

    // 发票校验
    private final static String checkType_1 = "1";
    /**
     * The check_type value is tested with contains against these codes, so one stored value can
     * carry several codes at once. Codes 1 and 2 lead to the invoice rule layout (ruleentity), and
     * codes 3 and 4 lead to the data-source layout (source, relation, query-condition and
     * display-field entries).
     */
    private final static String checkType_2 = "2";
    // 发票关联数据源校验
    private final static String checkType_3 = "3";
    /**
     * propertyChanged refuses a value that mixes code 3 or 4 with code 1 or 2. beforeBindData
     * checks the invoice codes first, so a stored mixed value would still open in the invoice
     * layout.
     */
    private final static String checkType_4 = "4";
    // 系统校验
    private final static String sys_source = "1";
    // 自定义校验
    private final static String custom_source = "2";

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Stamps every new rule with the organisation of the current request, so that createorg is
     * already filled before the user sees the form.
     */
    @Override
    public void afterCreateNewData(EventObject e){
        Long orgId = RequestContext.get().getOrgId();
        this.getModel().setValue("createorg",orgId);
    }

    /**
     * Wires up all the interaction this form handles. The toolbars send their item keys to
     * itemClick. The listed text fields route clicks to click, which opens chooser forms. The
     * three base-data edits route to beforeF7Select, which swaps the picker form or narrows the
     * operator list to suit the chosen field. Each F7 registration is guarded, because a control
     * missing from the form layout comes back as null.
     */
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("advcontoolbarap", "advcontoolbarap1", "advcontoolbarap3",
                "advcontoolbarap4","advcontoolbarap5","advcontoolbarap6","advcontoolbarap8");
        addClickListeners("main_entity_field", "source_entity_field","data_source_field2","entity_filed"
                ,"condition_val","invoice_field2");

        BasedataEdit mainEntityF7 = this.getControl("basedatafield");
        if(null != mainEntityF7){
            mainEntityF7.addBeforeF7SelectListener(this);
        }
        BasedataEdit conditionbasedata = this.getControl("conditionbasedata");
        if(null != conditionbasedata){
            conditionbasedata.addBeforeF7SelectListener(this);
        }

        BasedataEdit rulecondition = this.getControl("conditionbasedata1");
        if(rulecondition != null){
            rulecondition.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Only the save operation is checked. For custom rules the checks run in this order: non-empty
     * entries, main entity present, every data source covered by a relation, condition values
     * filled, and finally a trial query. System rules only need the settings of the rule numbers
     * sys-012 and sys-013. Any failure shows a notification and cancels the save through args.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        String sourceType = (String) this.getModel().getValue("source");
        if ("save".equals(operateKey)) {
            if (custom_source.equals(sourceType)) {
                // Kept for the trial query at the end. The service instance is looked up by this
                // value's text, so it has to be read before any of the early returns below.
                Object checkTypeValue = this.getModel().getValue("check_type");
                DynamicObjectCollection sourceentitys = this.getModel().getEntryEntity("sourceentity");
                DynamicObjectCollection relationentity = this.getModel().getEntryEntity("relationentity");
                DynamicObjectCollection queryconfigentity = this.getModel().getEntryEntity("queryconfigentity");

                //校验配置的字段列表的非空校验
                final String fieldListNullMsg = ResManager.loadKDString("数据源关联设置中展示字段列表不能为空",
                        "CustomEngineMainPlugin_0", "imc-irew-formplugin");
                final DynamicObjectCollection queryfieldentity = this.getModel().getEntryEntity("queryfieldentity");
                // validateEntityList only flags args and does not stop the method itself. The
                // isCancel check right after is what ends the save at the first empty entry.
                validateEntityList(args, queryfieldentity, fieldListNullMsg);
                if (args.isCancel()){
                    return;
                }
                //校验发票数据源配置的数据的非空校验
                final String sourceNullMsg = ResManager.loadKDString("发票数据与其他数据源校验规则列表不能为空",
                        "CustomEngineMainPlugin_1", "imc-irew-formplugin");
                final DynamicObjectCollection source_detail_entry = this.getModel().getEntryEntity("source_detail_entry");
                validateEntityList(args, source_detail_entry, sourceNullMsg);
                if (args.isCancel()){
                    return;
                }
                //当选择了来源的数据源才进行如下的校验
                if (!CollectionUtils.isEmpty(sourceentitys)) {
                    final String relationEntityNullMsg = ResManager.loadKDString("数据源关联设置中关系列表不能为空",
                            "CustomEngineMainPlugin_2", "imc-irew-formplugin");
                    validateEntityList(args, relationentity, relationEntityNullMsg);

                    final String queryConfigNullMsg = ResManager.loadKDString("查询条件设置列表不能为空",
                            "CustomEngineMainPlugin_3", "imc-irew-formplugin");
                    validateEntityList(args, queryconfigentity, queryConfigNullMsg);

                    if (args.isCancel()) {
                        return;
                    }
                }

                //获取数据源关联设置中的来源数据源或主数据源
                final Set<String> entitySet = Sets.newHashSet();
                // Gathers every entity code named on either side of any relation row. The set is
                // empty when there are no relation rows.
                if (!CollectionUtils.isEmpty(relationentity)){
                    for (DynamicObject relation : relationentity) {
                        final String main_entity = relation.getString("main_entity");
                        final String source_entity = relation.getString("source_entity");
                        entitySet.add(main_entity);
                        entitySet.add(source_entity);
                    }
                }
                // 获取基础信息中的主实体
                final DynamicObject basedatafield = (DynamicObject) this.getModel().getValue("basedatafield");
                // A custom rule cannot be saved without a main entity, because both the coverage
                // check below and the trial query depend on it.
                if (basedatafield == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择主实体",
                            "CustomEngineMainPlugin_4", "imc-irew-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // The main entity's number comes first, followed by each data source code in entry
                // order.
                List<String> sourceList = Lists.newArrayList();
                sourceList.add(basedatafield.getString("number"));
                if (!CollectionUtils.isEmpty(sourceentitys)) {
                    for (DynamicObject source : sourceentitys) {
                        sourceList.add(source.getString("source_code"));
                    }
                }
                for (String source : sourceList) {
                    // Coverage is only enforced when relations exist. Example: main entity M with
                    // sources S1 and S2 and a single relation M to S1 gives the set {M, S1}, so S2
                    // fails. The loop does not break, so the same error can be raised once for
                    // each uncovered entity.
                    if (entitySet.size() != 0 && !entitySet.contains(source)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("数据源关联设置中关系列表中存在未设置的数据源或主实体",
                                "CustomEngineMainPlugin_5", "imc-irew-formplugin"));
                        args.setCancel(true);
                    }
                }

                // 校验查询条件是否必填
                int index = 1;
                // index is one-based and counts rows, so the message names the row the user sees.
                // Example: if the third row lacks a value, the message reads row 3. Only the first
                // missing row is reported, because the loop breaks there.
                for (DynamicObject cellInfo : queryconfigentity) {
                    DynamicObject queryCondition = cellInfo.getDynamicObject("conditionbasedata");
                    String condition = queryCondition == null ? null : queryCondition.getString("number");
                    // "is null","is not null" 以外的运算字符，校验必填
                    boolean isNeedCheck = !"is null".equals(condition) && !"is not null".equals(condition);
                    // A row with no operator gives a null condition, which counts as neither "is
                    // null" nor "is not null", so that row still needs a value.
                    boolean isValNull = StringUtils.isEmpty(cellInfo.getString("condition_val"));
                    if (isNeedCheck && isValNull) {
                        final String conditionNullMsg = ResManager.loadKDString(
                                "查询条件设置第%s行，值未填写", "CustomEngineMainPlugin_6", "imc_irew_plugin");
                        this.getView().showErrorNotification(String.format(conditionNullMsg, index));
                        args.setCancel(true);
                        break;
                    }
                    index++;
                }

                // Trial run. The engine queries invoices with the form's current data. Any
                // exception, including one caused by an empty check_type, cancels the save instead
                // of storing a rule that cannot run.
                try {
                    final DynamicObject dataEntity = this.getModel().getDataEntity(true);
                    InvoiceAuditService.getInstance(checkTypeValue.toString()).queryInvoices(dataEntity, true);
                } catch (Exception e) {
                    final String errorMsg = ResManager.loadKDString("校验配置规范不通过，请检查必录项和校验规则", "CustomEngineMainPlugin_7",
                            "imc_irew_plugin");
                    // The exception from the trial query is wrapped in a KDException that carries
                    // the generic error code. The notification shows the message of that wrapped
                    // cause, so the user reads the engine's own reason and not the generic text.
                    this.getView().showErrorNotification((new KDException(e, new ErrorCode("0001", errorMsg))
                            .getCause().getMessage()));
                    args.setCancel(true);
                }
            }
            // System rules have no entries to validate. Only sys-012 and sys-013 carry editable
            // settings, and any other system number saves without further checks.
            if (sys_source.equals(sourceType)) {
                // 如果选择了系统校验判断校验项是否录入
                final String number = (String) this.getModel().getValue("number");
                // sys-012 needs all three settings: expense_term, over_year and close_month. An
                // empty string counts as missing.
                if ("sys-012".equals(number)) {
                    final String expense_term = (String) this.getModel().getValue("expense_term");
                    final String over_year = (String) this.getModel().getValue("over_year");
                    final String close_month = (String) this.getModel().getValue("close_month");
                    if (StringUtils.isEmpty(expense_term) || StringUtils.isEmpty(over_year) || StringUtils.isEmpty(close_month)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("请录入校验规则配置项",
                                "CustomEngineMainPlugin_8", "imc-irew-formplugin"));
                        args.setCancel(true);
                    }
                } else if (StringUtils.equals("sys-013", number)) {
                    // checkresult holds the ticked values joined by commas. Removing the commas
                    // leaves text only when at least one value is present. Example: ",," becomes
                    // "" and the save is cancelled, while ",2," becomes "2" and passes.
                    String checkResult = StringUtils.defaultIfBlank((String) this.getModel().getValue("checkresult"), "");
                    checkResult = checkResult.replaceAll(",","");
                    if (StringUtils.isBlank(checkResult)){
                        this.getView().showTipNotification(ResManager.loadKDString("请录入检测结果。",
                                "CustomEngineMainPlugin_9", "imc-irew-formplugin"));
                        args.setCancel(true);
                    }
                }
            }
        }
    }

    /**
     * Shows validMsg and flags cancel when the entry has no rows. The caller decides whether to
     * return.
     */
    private void validateEntityList(BeforeDoOperationEventArgs args, DynamicObjectCollection entity, String validMsg) {
        if (CollectionUtils.isEmpty(entity)) {
            this.getView().showErrorNotification(ResManager.loadKDString(validMsg, "CustomEngineMainPlugin_5",
                    "CustomEngineMainPlugin_10", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * Sets the layout before data binds. The rule is locked when any engine scheme already refers
     * to it. System rules hide every custom panel and show only the settings panel of their own
     * number. Custom rules show either the invoice rule panel or the data-source panels, depending
     * on check_type, and clear the entries that belong to the other layout.
     */
    @Override
    public void beforeBindData(EventObject e) {
        String source = (String) this.getModel().getValue("source");
        this.getView().setVisible(Boolean.FALSE, "fs_sysrules","fs_sysrules013");
        // 是否已被方案引用
        boolean usedByScheme = false;
        // A new, unsaved rule has no key or key 0, so the database lookup is skipped and the rule
        // stays editable.
        final Long pkValue = (Long) this.getModel().getDataEntity(true).getPkValue();
        if (pkValue != null && pkValue != 0){
            final String repeatSql = "select fid from t_irew_scheme_engine where fengine = " + pkValue;
            // A one-element array lets the query callback report back, because a lambda cannot
            // assign to a local variable. One row in t_irew_scheme_engine whose fengine equals
            // this key is enough to mark the rule as used.
            boolean[] isExist = {false};
            DB.query(DBRoute.of("taxc"), repeatSql, result -> {
                if (result.next()){
                    isExist[0] = true;
                }
                return null;
            });
            if (isExist[0]){
                usedByScheme = true;
            }
        }
        // System rules do not use a main entity, so the field is emptied and hidden, and the base
        // panels are disabled. The save button stays hidden unless the rule number is one of the
        // two rules with editable settings.
        if (sys_source.equals(source)) {
            this.getView().setVisible(Boolean.FALSE, "advconap","advconap1","advconap2","advconap5");
            this.getModel().setValue("basedatafield", null);
            this.getView().setVisible(Boolean.FALSE, "basedatafield","bar_save");
            this.getView().setEnable(Boolean.FALSE, "fs_baseinfo","flexpanelap");
            // 系统校验
            final String number = (String) this.getModel().getValue("number");
            if ("sys-012".equals(number) || "sys-013".equals(number)){
                if ("sys-012".equals(number)){
                    this.getView().setVisible(Boolean.TRUE, "fs_sysrules","bar_save");
                }else {
                    this.getView().setVisible(Boolean.TRUE, "fs_sysrules013","bar_save");

                    // The stored comma list is turned back into ticks on the checkbox fields named
                    // checkresult plus each value. Example: "1,3" ticks checkresult1 and
                    // checkresult3. A split on an empty string yields an empty element, which is
                    // removed so that it does not target the bare checkresult field.
                    String checkResult = (String) this.getModel().getValue("checkresult");
                    if (checkResult == null){
                        checkResult = "";
                    }
                    final Set<String> checkResultSet = Sets.newHashSet(checkResult.split(","));
                    checkResultSet.remove("");
                    // The data-changed flag is saved before the ticks are set and put back
                    // afterwards. Restoring the ticks at load would otherwise make an untouched
                    // form look edited.
                    final boolean isDataChange = this.getModel().getDataChanged();
                    for (String value : checkResultSet) {
                        this.getModel().setValue("checkresult" + value , true);
                    }
                    this.getModel().setDataChanged(isDataChange);
                }
                // A system rule already used by a scheme keeps its settings on view, but they
                // cannot be edited or saved.
                if (usedByScheme){
                    this.getView().setEnable(Boolean.FALSE, "fs_sysrules");
                    this.getView().setVisible(Boolean.FALSE, "bar_save");
                }
            }
        } else {
            // 自定义引擎
            final Object checkTypeValue = this.getModel().getValue("check_type");
            // With no check type chosen, the form falls back to the invoice layout and drops every
            // data-source entry, so no stale source rows survive.
            if (checkTypeValue == null){
                this.getView().setVisible(Boolean.TRUE, "advconap");
                this.getView().setVisible(Boolean.FALSE, "advconap1");
                this.getModel().deleteEntryData("source_detail_entry");
                this.getView().setVisible(Boolean.FALSE, "advconap2");
                this.getModel().deleteEntryData("sourceentity");
                this.getModel().deleteEntryData("relationentity");
                this.getModel().deleteEntryData("queryconfigentity");
                this.getModel().deleteEntryData("queryfieldentity");
                return;
            }
            // Substring tests on the stored text. A value containing either invoice code counts as
            // an invoice check, whatever else it holds.
            boolean invoiceCheckType = checkTypeValue.toString().contains(checkType_1) ||
                    checkTypeValue.toString().contains(checkType_2);
            boolean sourceCheckType = checkTypeValue.toString().contains(checkType_3) ||
                    checkTypeValue.toString().contains(checkType_4);
            // Because of the else-if, a value holding both kinds of code opens in the invoice
            // layout. A value with neither kind changes no panels here.
            if (invoiceCheckType){
                this.getView().setVisible(Boolean.TRUE, "advconap");
                this.getView().setVisible(Boolean.FALSE, "advconap1");
                this.getModel().deleteEntryData("source_detail_entry");
                this.getView().setVisible(Boolean.FALSE, "advconap2");
                this.getModel().deleteEntryData("sourceentity");
                this.getModel().deleteEntryData("relationentity");
                this.getModel().deleteEntryData("queryconfigentity");
                this.getModel().deleteEntryData("queryfieldentity");
            }else if (sourceCheckType){
                this.getView().setVisible(Boolean.FALSE, "advconap");
                this.getModel().deleteEntryData("ruleentity");
                this.getView().setVisible(Boolean.TRUE, "advconap1");
                this.getView().setVisible(Boolean.TRUE, "advconap2");
                initQueryFieldEntity();
            }
            // A rule referenced by a scheme is frozen: its entry toolbars are hidden, its panels
            // and key header fields are disabled, so nothing a scheme relies on can change.
            if (usedByScheme){
                this.getView().setVisible(Boolean.FALSE, "advcontoolbarap","advcontoolbarap1",
                        "advcontoolbarap3","advcontoolbarap4","advcontoolbarap5","advcontoolbarap6");
                this.getView().setEnable(Boolean.FALSE, "advconap","advconap1","advconap2","advconap5");
                this.getView().setEnable(Boolean.FALSE,"number","source","enable","check_type"
                        ,"check_according","basedatafield");
            }
        }
    }

    /**
     * Keeps dependent fields consistent with each edit. Changing the check type switches the
     * layout and clears the entries of the other layout. Changing the main entity or an operator
     * clears the values chosen under the old one. The checkbox fields named checkresult plus a
     * value are folded back into the single comma list that save and load read.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if (StringUtils.equals("check_type", fieldKey)) {
            Object checkTypeValue = this.getModel().getValue(fieldKey);
            // Invoice checks alone take the invoice layout, the same as no check type.
            boolean invoiceOnly = checkTypeValue != null && (checkTypeValue.toString().contains(checkType_1)
                    || checkTypeValue.toString().contains(checkType_2))
                    && !checkTypeValue.toString().contains(checkType_3)
                    && !checkTypeValue.toString().contains(checkType_4);
            // The data-source entries are cleared here because this layout does not use them. The
            // method then returns, so the data-source steps below never run for this case.
            if (checkTypeValue == null || invoiceOnly){
                this.getView().setVisible(Boolean.TRUE, "advconap");
                this.getView().setVisible(Boolean.FALSE, "advconap1");
                this.getModel().deleteEntryData("source_detail_entry");
                this.getView().setVisible(Boolean.FALSE, "advconap2");
                this.getModel().deleteEntryData("sourceentity");
                this.getModel().deleteEntryData("relationentity");
                this.getModel().deleteEntryData("queryconfigentity");
                this.getModel().deleteEntryData("queryfieldentity");
                return;
            }
            boolean invoiceCheckType = checkTypeValue.toString().contains(checkType_1) ||
                    checkTypeValue.toString().contains(checkType_2);
            boolean sourceCheckType = checkTypeValue.toString().contains(checkType_3) ||
                    checkTypeValue.toString().contains(checkType_4);
            // Invoice codes and data-source codes cannot be combined. The value is reset to empty,
            // and the code still goes on to apply the data-source layout below.
            if (invoiceCheckType && sourceCheckType) {
                this.getView().showErrorNotification(ResManager.loadKDString("发票校验业务类型，发票信息与其他数据源无法同时选择",
                        "CustomEngineMainPlugin_11", "imc-irew-formplugin"));
                this.getModel().setValue(fieldKey, "");
            }
            // Reached for any value that has a data-source code. The invoice rule rows are
            // discarded, because that entry is hidden in this layout.
            this.getView().setVisible(Boolean.FALSE, "advconap");
            this.getModel().deleteEntryData("ruleentity");
            this.getView().setVisible(Boolean.TRUE, "advconap1");
            this.getView().setVisible(Boolean.TRUE, "advconap2");
        } else if (StringUtils.equals("basedatafield", e.getProperty().getName())) {
            // Every entry refers to fields or codes of the main entity, so a new main entity
            // invalidates all six entries and they are emptied together.
            this.getModel().deleteEntryData("ruleentity");
            this.getModel().deleteEntryData("sourceentity");
            this.getModel().deleteEntryData("relationentity");
            this.getModel().deleteEntryData("queryconfigentity");
            this.getModel().deleteEntryData("queryfieldentity");
            this.getModel().deleteEntryData("source_detail_entry");
        } else if (StringUtils.equals("conditionbasedata", e.getProperty().getName())) {
            // A new operator may take a different kind of value, for example a list for "in", so
            // the value already entered on that query-condition row is dropped.
            int index = this.getModel().getEntryCurrentRowIndex("queryconfigentity");
            // 清空已选值
            this.getModel().setValue("condition_val","",index);
        } else if (StringUtils.equals("conditionbasedata1", e.getProperty().getName())) {
            // Same reset for the comparison entry: both the shown value and the stored finalvalue
            // of the current row are cleared.
            int index = this.getModel().getEntryCurrentRowIndex("source_detail_entry");
            // 清空已选值
            this.getModel().setValue("data_source_field2","",index);
            this.getModel().setValue("finalvalue","",index);
        } else if (StringUtils.equals("source", e.getProperty().getName())) {
            String source = (String) this.getModel().getValue("source");
            // Mirrors the system and custom branches of beforeBindData, so that switching the
            // source on an open form gives the same panels as reopening the rule.
            if (sys_source.equals(source)) {
                this.getView().setVisible(Boolean.FALSE, "advconap","advconap1","advconap2","advconap5");
                this.getModel().setValue("basedatafield", null);
                this.getView().setVisible(Boolean.FALSE, "basedatafield");
            } else {
                this.getView().setVisible(Boolean.TRUE, "advconap","advconap1","advconap2","advconap5");
                this.getView().setVisible(Boolean.TRUE, "basedatafield");
            }
        } else if (fieldKey.startsWith("checkresult")) {
            // Derives the value from the field name. Example: the field checkresult3 gives "3".
            final String value = fieldKey.replaceAll("checkresult", "");
            // The bare checkresult field also starts with the prefix and gives an empty value.
            // Returning here keeps the write at the end of this block from being handled as
            // another tick.
            if (StringUtils.isBlank(value)){
                return;
            }

            String checkResult = (String) this.getModel().getValue("checkresult");
            if (checkResult == null){
                checkResult = "";
            }

            // The first change carries the checkbox's new state. True adds the value and false
            // removes it.
            final boolean isSelected = (boolean) e.getChangeSet()[0].getNewValue();
            final Set<String> checkResultSet = Sets.newHashSet(checkResult.split(","));
            checkResultSet.remove("");
            if (isSelected){
                checkResultSet.add(value);
            }else {
                checkResultSet.remove(value);
            }
            // The list is rebuilt from a hash set, so its order follows the set and not the order
            // of the ticks, and duplicates cannot occur. Example: "1,3" with 2 ticked may be
            // stored as "1,2,3".
            final String newValue = checkResultSet.stream().filter(v -> StringUtils.isNotBlank(v)).collect(Collectors.joining(","));
            this.getModel().setValue("checkresult",newValue);
        }
    }

    /**
     * Handles the entry toolbars. The add buttons require a main entity and enforce row limits: 3
     * data sources, 10 relations, 5 query conditions and 20 display fields. They also refresh the
     * entity drop-downs the new row needs. The delete buttons, in the second chain, go through
     * deleteTarget so that removing a row also cleans the entries that depend on it.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("add_row_valid".equals(itemKey)) {
            DynamicObject basedatafield = (DynamicObject) this.getModel().getValue("basedatafield");
            if (ObjectUtils.isEmpty(basedatafield)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择主实体",
                        "CustomEngineMainPlugin_4", "imc-irew-formplugin"));
                return;
            }
            // The new row is created before the count is read, so the loop below fills every row
            // including the new one.
            this.getModel().createNewEntryRow("ruleentity");
            int rows = this.getModel().getEntryRowCount("ruleentity");
            // invoice_type1 is set on all rows to "name.number" of the main entity, so that
            // earlier rows pick up a main entity that changed. click reads the second part of this
            // format back as the entity code.
            IntStream.range(0, rows).forEach(f -> {
                StringBuilder sb = new StringBuilder();
                sb.append(basedatafield.get("name")).append('.').append(basedatafield.get("number"));
                this.getModel().setValue("invoice_type1", sb, f);
            });
            // The combo for invoice_field1 lists every property of the main entity that has a
            // display name, using the property name as value and the localized display name as
            // caption.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(basedatafield.getString("number"));
            if (dataEntityType != null) {
                DataEntityPropertyCollection properties = dataEntityType.getProperties();
                List<ComboItem> items = Lists.newArrayList();
                for (IDataEntityProperty property : properties) {
                    if (property.getDisplayName() != null) {
                        String propCode = property.getName();
                        String propName = property.getDisplayName().getLocaleValue();
                        ComboItem item = new ComboItem();
                        item.setValue(propCode);
                        item.setCaption(new LocaleString(propName));
                        items.add(item);
                    }
                }
                ComboEdit comboEdit = this.getControl("invoice_field1");
                comboEdit.setComboItems(items);
            }
        } else if ("add_row_source1".equals(itemKey)) {
            DynamicObject basedatafield = (DynamicObject) this.getModel().getValue("basedatafield");
            if (ObjectUtils.isEmpty(basedatafield)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择主实体",
                        "CustomEngineMainPlugin_4", "imc-irew-formplugin"));
                return;
            }
            // Up to three data sources. The same limit is applied again when the picked entities
            // come back in setImportEntry, because the picker allows several selections at once.
            int rows = this.getModel().getEntryRowCount("sourceentity");
            if (rows >= 3) {
                this.getView().showErrorNotification(ResManager.loadKDString("仅支持设置最多三个数据源",
                        "CustomEngineMainPlugin_12", "imc-irew-formplugin"));
                return;
            }
            // Opens a multi-select list of entity objects limited to base-data and bill models.
            // The selection comes back to closedCallBack under the action id btnimportentity.
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("bos_entityobject", true, 0, true);
            showParameter.setCustomParam("modeltype","BaseFormModel,BillFormModel");
            showParameter.setCloseCallBack(new CloseCallBack(this, "btnimportentity"));
            // Only entities whose tablename is not empty are offered.
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("tablename","!=",""));
            this.getView().showForm(showParameter);
        } else if ("add_row_source2".equals(itemKey)) {
            DynamicObject basedatafield = (DynamicObject) this.getModel().getValue("basedatafield");
            if (ObjectUtils.isEmpty(basedatafield)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择主实体",
                        "CustomEngineMainPlugin_4", "imc-irew-formplugin"));
                return;
            }
            int row = this.getModel().getEntryRowCount("relationentity");
            // An exact comparison of the row count with 10, checked before each new row is added,
            // so the toolbar stops further rows once the count reaches ten.
            if (row == 10) {
                this.getView().showErrorNotification(ResManager.loadKDString("仅限添加10条关系关联设置",
                        "CustomEngineMainPlugin_13", "imc-irew-formplugin"));
                return;
            }
            // The relation row is created even when no sources exist. The combos are only
            // refreshed when sources exist, and in that case offer the main entity first, then
            // each source.
            this.getModel().createNewEntryRow("relationentity");
            DynamicObjectCollection sourceEntity = this.getModel().getEntryEntity("sourceentity");
            if (!CollectionUtils.isEmpty(sourceEntity)) {
                List<ComboItem> items = new ArrayList<>(10);
                ComboItem baseitem = new ComboItem();
                baseitem.setValue(basedatafield.getString("number"));
                baseitem.setCaption(new LocaleString(basedatafield.getString("name")));
                items.add(baseitem);
                for (DynamicObject entity : sourceEntity) {
                    String source_code = entity.getString("source_code");
                    String source_name = entity.getString("source_name");
                    ComboItem item = new ComboItem();
                    item.setValue(source_code);
                    item.setCaption(new LocaleString(source_name));
                    items.add(item);
                }
                ComboEdit mainEntity = this.getControl("main_entity");
                mainEntity.setComboItems(items);
                ComboEdit comboEdit = this.getControl("source_entity");
                comboEdit.setComboItems(items);
            }
        } else if ("add_row_condition".equals(itemKey)) {
            DynamicObject basedatafield = (DynamicObject) this.getModel().getValue("basedatafield");
            if (ObjectUtils.isEmpty(basedatafield)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择主实体",
                        "CustomEngineMainPlugin_4", "imc-irew-formplugin"));
                return;
            }
            int row = this.getModel().getEntryRowCount("queryconfigentity");
            // Query conditions are capped at five rows, checked before each new row is added, in
            // the same way as the relation limit.
            if (row == 5) {
                this.getView().showErrorNotification(ResManager.loadKDString("仅限添加5条查询条件设置",
                        "CustomEngineMainPlugin_14", "imc-irew-formplugin"));
                return;
            }
            DynamicObjectCollection sourceEntity = this.getModel().getEntryEntity("sourceentity");
            List<ComboItem> items = new ArrayList<>(10);
            ComboItem baseitem = new ComboItem();
            baseitem.setValue(basedatafield.getString("number"));
            baseitem.setCaption(new LocaleString(basedatafield.getString("name")));
            items.add(baseitem);
            // The condition row is added after the items are built but before they are applied.
            // condition_entity is always given at least the main entity as a choice.
            this.getModel().createNewEntryRow("queryconfigentity");
            if (!CollectionUtils.isEmpty(sourceEntity)) {
                for (DynamicObject entity : sourceEntity) {
                    String source_code = entity.getString("source_code");
                    String source_name = entity.getString("source_name");
                    ComboItem item = new ComboItem();
                    item.setValue(source_code);
                    item.setCaption(new LocaleString(source_name));
                    items.add(item);
                }
            }
            ComboEdit mainEntity = this.getControl("condition_entity");
            mainEntity.setComboItems(items);
        } else if ("importfieldbtn".equals(itemKey)) {
            int row = this.getModel().getEntryRowCount("queryfieldentity");
            // Only checks the rows already present. setQueryFields checks the total again once it
            // knows how many fields were picked.
            if (row >= 20) {
                this.getView().showErrorNotification(ResManager.loadKDString("仅限添加20个查询字段",
                        "CustomEngineMainPlugin_15", "imc-irew-formplugin"));
                return;
            }
            // Builds the entity list from the main entity and the sources and opens the field
            // chooser. When no main entity is set the list is null and no chooser appears.
            List<QueryEntityTreeNode> queryEntityList = getQueryEntityConditionRelation();
            importQuerySelectField(queryEntityList);
        } else if ("add_row_source".equals(itemKey)) {
            DynamicObject basedatafield = (DynamicObject) this.getModel().getValue("basedatafield");
            if (ObjectUtils.isEmpty(basedatafield)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择主实体",
                        "CustomEngineMainPlugin_4", "imc-irew-formplugin"));
                return;
            }
            // Same pattern as the invoice rule entry: the new row is created first, then every
            // row's invoice_type2 is set to "name.number" of the main entity. initQueryFieldEntity
            // then refreshes the entity drop-downs for all source-layout entries.
            this.getModel().createNewEntryRow("source_detail_entry");
            int rows = this.getModel().getEntryRowCount("source_detail_entry");
            IntStream.range(0, rows).forEach(f -> {
                StringBuilder sb = new StringBuilder();
                sb.append(basedatafield.get("name")).append('.').append(basedatafield.get("number"));
                this.getModel().setValue("invoice_type2", sb, f);
            });
            initQueryFieldEntity();
        } else if ("add_row_according".equals(itemKey)) {
            this.getModel().createNewEntryRow("accordentity");
        }

        // A separate chain from the add branches above, so at most one branch of each chain runs
        // per click.
        if ("del_row_source".equals(itemKey)) {
            deleteTarget("source_detail_entry", ResManager.loadKDString("请先维护发票数据与其他数据源校验规则", "CustomEngineMainPlugin_16", "imc-irew-formplugin"));
        } else if ("del_row_source1".equals(itemKey)) {
            deleteTarget("sourceentity", ResManager.loadKDString("请先维护数据来源信息", "CustomEngineMainPlugin_17", "imc-irew-formplugin"));
        } else if ("del_row_source2".equals(itemKey)) {
            deleteTarget("relationentity", ResManager.loadKDString("请先维护实体关联设置信息", "CustomEngineMainPlugin_18", "imc-irew-formplugin"));
        } else if ("del_row_condition".equals(itemKey)) {
            deleteTarget("queryconfigentity", ResManager.loadKDString("请先维护查询条件设置信息", "CustomEngineMainPlugin_19", "imc-irew-formplugin"));
        } else if ("del_row_source4".equals(itemKey)) {
            deleteTarget("queryfieldentity", ResManager.loadKDString("请先维护展示字段信息", "CustomEngineMainPlugin_20", "imc-irew-formplugin"));
        } else if ("del_row_valid".equals(itemKey)) {
            deleteTarget("ruleentity", ResManager.loadKDString("请先维护发票数据校验规则", "CustomEngineMainPlugin_21", "imc-irew-formplugin"));
        } else if ("del_row_according".equals(itemKey)) {
            deleteTarget("accordentity", ResManager.loadKDString("请先维护引擎规则依据", "CustomEngineMainPlugin_22", "imc-irew-formplugin"));
        }
    }

    /**
     * Shows validMsg when the entry is already empty. Otherwise it deletes the focused row, with
     * the cascades that deleteEntryRow applies.
     */
    private void deleteTarget(String entityCode, String validMsg) {
        DynamicObjectCollection dynColl = this.getModel().getEntryEntity(entityCode);
        if (dynColl.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString(validMsg, "CustomEngineMainPlugin_10",
                    "CustomEngineMainPlugin_23", new Object[0]));
            return;
        }
        deleteEntryRow(entityCode);
    }

    /**
     * 初始化各分录的实体下拉选项
     */
    private void initQueryFieldEntity() {
        // Refreshes the three entity drop-downs from the same source rows. Each helper also reads
        // the main entity from the header.
        final DynamicObjectCollection sourceEntry = this.getModel().getEntryEntity("sourceentity");
        initRelationEntity(sourceEntry);
        initSourceDetailEntity(sourceEntry);
        initQueryConditionEntity(sourceEntry);
    }

    /**
     * Builds the condition_entity items with the main entity first (when set), then the sources.
     * With neither, the combo is given an empty list.
     */
    private void initQueryConditionEntity(DynamicObjectCollection sourceEntry) {
        final DynamicObject basedatafield = (DynamicObject) this.getModel().getValue("basedatafield");
        List<ComboItem> items = new ArrayList<>(10);

        if (basedatafield != null) {
            ComboItem baseitem = new ComboItem();
            baseitem.setValue(basedatafield.getString("number"));
            baseitem.setCaption(new LocaleString(basedatafield.getString("name")));
            items.add(baseitem);
        }

        if (!CollectionUtils.isEmpty(sourceEntry)) {
            for (DynamicObject entity : sourceEntry) {
                String source_code = entity.getString("source_code");
                String source_name = entity.getString("source_name");
                ComboItem item = new ComboItem();
                item.setValue(source_code);
                item.setCaption(new LocaleString(source_name));
                items.add(item);
            }
        }
        ComboEdit conditionEntity = this.getControl("condition_entity");
        conditionEntity.setComboItems(items);
    }

    /**
     * For the comparison entry the sources come first, then the main entity. A last item with
     * value finalValue is always added, even when there are no sources.
     */
    private void initSourceDetailEntity(DynamicObjectCollection sourceEntry) {
        List<ComboItem> items = Lists.newArrayList();
        final DynamicObject basedatafield = (DynamicObject) this.getModel().getValue("basedatafield");

        if (!CollectionUtils.isEmpty(sourceEntry)) {
            for (DynamicObject entry : sourceEntry) {
                final String source_code = entry.getString("source_code");
                final String source_name = entry.getString("source_name");
                final StringBuilder sb = new StringBuilder();
                sb.append(source_code).append('.').append(source_name);

                final ComboItem item = new ComboItem();
                item.setValue(source_code);
                item.setCaption(new LocaleString(source_name));
                items.add(item);
            }
        }
        if (basedatafield != null){
            final ComboItem item = new ComboItem();
            item.setValue(basedatafield.getString("number"));
            item.setCaption(new LocaleString(basedatafield.getString("name")));
            items.add(item);
        }
        // The finalValue item lets a row compare against a typed constant. click checks for this
        // exact value and opens a value input form instead of a field chooser.
        ComboItem item = new ComboItem();
        item.setValue("finalValue");
        item.setCaption(new LocaleString(ResManager.loadKDString("固定值", "CustomEngineMainPlugin_24",
                "imc-irew-formplugin")));
        items.add(item);
        final ComboEdit comboEdit = this.getControl("data_source2");
        comboEdit.setComboItems(items);
    }

    /**
     * 实体关联设置
     */
    private void initRelationEntity(DynamicObjectCollection sourceEntry) {
        // With no sources this returns before touching the combos, so main_entity and
        // source_entity keep whatever items they had before.
        if (CollectionUtils.isEmpty(sourceEntry)) {
            return;
        }
        final DynamicObject basedatafield = (DynamicObject) this.getModel().getValue("basedatafield");
        List<ComboItem> items = new ArrayList<>(10);

        // 将主实体加入集合
        if (basedatafield != null) {
            ComboItem baseitem = new ComboItem();
            baseitem.setValue(basedatafield.getString("number"));
            baseitem.setCaption(new LocaleString(basedatafield.getString("name")));
            items.add(baseitem);
        }
        for (DynamicObject entity : sourceEntry) {
            String source_code = entity.getString("source_code");
            String source_name = entity.getString("source_name");
            ComboItem item = new ComboItem();
            item.setValue(source_code);
            item.setCaption(new LocaleString(source_name));
            items.add(item);
        }
        ComboEdit mainEntity = this.getControl("main_entity");
        mainEntity.setComboItems(items);
        ComboEdit sourceEntity = this.getControl("source_entity");
        sourceEntity.setComboItems(items);
    }

    /**
     * Opens the chooser for the clicked text field. Relation and query-condition field paths come
     * from an entity field tree (irew_choose_field). Comparison fields come from
     * irew_engine_rule_return, limited to the chosen display fields. Values come either from a
     * base-data list or from the irew_input_value form, chosen by whether the field points at base
     * data. Each form returns through closedCallBack under its own action id.
     */
    @Override
    public void click(EventObject evt) {
        if (evt.getSource() instanceof TextEdit) {
            TextEdit textEdit = (TextEdit) evt.getSource();
            if ("main_entity_field".equals(textEdit.getKey())) {
                // Does nothing when the relation entry has no focused row.
                DynamicObject currentRow = getEntryCurrentSelectDynamicObject("relationentity");
                if (currentRow == null) {
                    return;
                }
                final String parentEntityProp = currentRow.getString("main_entity");
                if (parentEntityProp == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择实体A",
                            "CustomEngineMainPlugin_25", "imc-irew-formplugin"));
                    return;
                }
                // The tree is built from the entity code chosen in column A. The same code is
                // passed both as entity number and as pre-selected value. The chosen path returns
                // under action main_entity_field.
                MainEntityType dt = EntityMetadataCache.getDataEntityType(parentEntityProp);
                TreeNode childEntityFieldTreeNode = this.buildTreeNodesByEntityType(dt);
                showQueryFieldModifyValForm(childEntityFieldTreeNode, parentEntityProp, "", "main_entity_field", parentEntityProp, false);
            } else if ("source_entity_field".equals(textEdit.getKey())) {
                DynamicObject currentRow = getEntryCurrentSelectDynamicObject("relationentity");
                if (currentRow == null) {
                    return;
                }
                final String parentEntityProp = currentRow.getString("source_entity");
                if (parentEntityProp == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择实体B",
                            "CustomEngineMainPlugin_26", "imc-irew-formplugin"));
                    return;
                }
                MainEntityType dt = EntityMetadataCache.getDataEntityType(parentEntityProp);
                TreeNode childEntityFieldTreeNode = this.buildTreeNodesByEntityType(dt);
                showQueryFieldModifyValForm(childEntityFieldTreeNode, parentEntityProp, "", "source_entity_field", parentEntityProp, false);
            } else if ("invoice_field2".equals(textEdit.getKey())) {
                // The entity code is the text after the first dot of invoice_type2. Example:
                // "Bill.xx_bill" gives xx_bill. The current display fields are passed along, so
                // the chooser can offer only fields already on display.
                int index = this.getModel().getEntryCurrentRowIndex("source_detail_entry");
                String sourceValue = (String) this.getModel().getValue("invoice_type2", index);
                if (StringUtils.isNotEmpty(sourceValue)) {
                    String entityCode = sourceValue.split("\\.")[1];
                    Map<String, Object> parameter = Maps.newHashMap();
                    DynamicObjectCollection queryfieldentity = this.getModel().getEntryEntity("queryfieldentity");
                    parameter.put("entityCode", entityCode);
                    parameter.put("queryFieldCollect", queryfieldentity);
                    // The row index goes to the chooser and comes back in its result, so the
                    // callback fills the row that was active when the chooser opened.
                    parameter.put("rowIndex", index);
                    final FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("irew_engine_rule_return");
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setCustomParams(parameter);
                    final CloseCallBack closeCallBack = new CloseCallBack(this, "irew_engine_rule_return");
                    showParameter.setCloseCallBack(closeCallBack);
                    this.getView().showForm(showParameter);
                }
            } else if ("data_source_field2".equals(textEdit.getKey())) {
                // Both the invoice field and the data source must be set first. The data source
                // then decides the next step: a constant value input for finalValue, or otherwise
                // a field chooser over that source entity.
                int index = this.getModel().getEntryCurrentRowIndex("source_detail_entry");
                // 判断发票字段
                String mainValue = (String) this.getModel().getValue("invoice_field2");
                // 判断数据源
                String sourceValue = (String) this.getModel().getValue("data_source2", index);
                if (StringUtils.isEmpty(mainValue) || StringUtils.isEmpty(sourceValue)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择该行的发票字段和数据源",
                            "CustomEngineMainPlugin_27", "imc-irew-formplugin"));
                    return;
                } else if ("finalValue".equals(sourceValue)) {
                    int row = this.getModel().getEntryCurrentRowIndex("source_detail_entry");
                    // 判断运算条件
                    String mainField = (String) this.getModel().getValue("invoice_field2", row);
                    String[] entityField = mainField.split("\\.");
                    EntityField field = MetadataUtil.getEntityField(entityField[0], entityField[entityField.length - 1]);
                    DynamicObject conditionbasedata = (DynamicObject) this.getModel().getValue("conditionbasedata1", row);
                    if (conditionbasedata != null) {
                        String sourceCondition = conditionbasedata.getString("number");
                        if (field.getBaseEntityId() != null) {
                            // A base-data field is picked from a list of its base entity, with
                            // several rows allowed only for "in" and "not in". The picks return as
                            // source_input_value_base.
                            ListShowParameter lsp = ShowFormHelper.createShowListForm(field.getBaseEntityId(),true, 2);
                            if (Objects.equals(sourceCondition, "in") || Objects.equals(sourceCondition, "not in")) {
                                lsp.setMultiSelect(true);
                            } else {
                                lsp.setMultiSelect(false);
                            }
                            CloseCallBack closeCallBack = new CloseCallBack(this, "source_input_value_base");
                            lsp.setCloseCallBack(closeCallBack);
                            this.getView().showForm(lsp);
                        } else {
                            // Other field types go to the value input form. It receives the
                            // field's type, combo items, operator, multi-select flag, name and id,
                            // and returns as source_input_value.
                            FormShowParameter param = new FormShowParameter();
                            param.getOpenStyle().setShowType(ShowType.Modal);
                            param.setFormId("irew_input_value");
                            JSONObject businessParam = new JSONObject();
                            businessParam.put("fieldType", field.getFieldType());
                            businessParam.put("comboItems", field.getComboItems());
                            if (conditionbasedata != null) {
                                businessParam.put("condition", conditionbasedata.getString("number"));
                            }
                            if (Objects.equals(sourceCondition, "in") || Objects.equals(sourceCondition, "not in")) {
                                businessParam.put("multiSelect", true);
                            } else {
                                businessParam.put("multiSelect", false);
                            }
                            businessParam.put("fieldName", field.getFieldName());
                            businessParam.put("fieldId", field.getFieldId());
                            param.setCustomParams(businessParam);
                            CloseCallBack closeCallBack = new CloseCallBack(this, "source_input_value");
                            param.setCloseCallBack(closeCallBack);
                            this.getView().showForm(param);
                        }
                    }
                } else {
                    // The source code itself is passed as entityCode. The result returns as
                    // irew_engine_rule_return2, which closedCallBack checks for a type match with
                    // the invoice field.
                    Map<String, Object> parameter = Maps.newHashMap();
                    DynamicObjectCollection queryfieldentity = this.getModel().getEntryEntity("queryfieldentity");
                    parameter.put("entityCode", sourceValue);
                    parameter.put("queryFieldCollect", queryfieldentity);
                    parameter.put("rowIndex", index);
                    final FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("irew_engine_rule_return");
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setCustomParams(parameter);
                    final CloseCallBack closeCallBack = new CloseCallBack(this, "irew_engine_rule_return2");
                    showParameter.setCloseCallBack(closeCallBack);
                    this.getView().showForm(showParameter);
                }
            } else if ("entity_filed".equals(textEdit.getKey())) {
                // Same chooser as the relation columns, built from the entity chosen on the
                // focused query-condition row. The path returns under action entity_filed.
                DynamicObject currentRow = getEntryCurrentSelectDynamicObject("queryconfigentity");
                if (currentRow == null) {
                    return;
                }
                final String parentEntityProp = currentRow.getString("condition_entity");
                if (parentEntityProp == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择该行实体",
                            "CustomEngineMainPlugin_28", "imc-irew-formplugin"));
                    return;
                }
                MainEntityType dt = EntityMetadataCache.getDataEntityType(parentEntityProp);
                TreeNode childEntityFieldTreeNode = this.buildTreeNodesByEntityType(dt);
                showQueryFieldModifyValForm(childEntityFieldTreeNode, parentEntityProp, "", "entity_filed", parentEntityProp, false);
            } else if ("condition_val".equals(textEdit.getKey())) {
                // The row's entity must be chosen. The field is looked up by the last part of
                // entity_filed within that entity, and a failed lookup is reported instead of
                // opening a form.
                int index = this.getModel().getEntryCurrentRowIndex("queryconfigentity");
                String conditionEntity = (String) this.getModel().getValue("condition_entity", index);
                if (StringUtils.isEmpty(conditionEntity)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择该行实体",
                            "CustomEngineMainPlugin_28", "imc-irew-formplugin"));
                    return;
                }
                // 获取字段类型
                String fieldKey = (String) this.getModel().getValue("entity_filed", index);
                String[] entityField = fieldKey.split("\\.");
                EntityField field = MetadataUtil.getEntityField(conditionEntity, entityField[entityField.length - 1]);
                if (field == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("该行字段为空或不存在于元数据中",
                            "CustomEngineMainPlugin_29", "imc-irew-formplugin"));
                    return;
                }
                // 获取条件运算符 当值为空或为不为空时，值内容不显示，也不可以弹窗填写
                DynamicObject conditionbasedata = (DynamicObject) this.getModel().getValue("conditionbasedata", index);
                // With no operator chosen, nothing opens. "is null" and "is not null" compare
                // against nothing, so no value is asked for.
                if (conditionbasedata != null) {
                    String queryCondition = conditionbasedata.getString("number");
                    if ("is null".equals(queryCondition) || "is not null".equals(queryCondition)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("条件为空或不为空无需填写值",
                                "CustomEngineMainPlugin_30", "imc-irew-formplugin"));
                        return;
                    }
                    // A base-data field opens a list of its base entity, with multi-select only
                    // for "in" and "not in". The picks return as irew_input_value_base, whose
                    // handler joins names and ids into the row.
                    if (field.getBaseEntityId() != null) {
                        ListShowParameter lsp = ShowFormHelper.createShowListForm(field.getBaseEntityId(), true, 2);
                        if (Objects.equals(queryCondition, "in") || Objects.equals(queryCondition, "not in")) {
                            lsp.setMultiSelect(true);
                        } else {
                            lsp.setMultiSelect(false);
                        }
                        CloseCallBack closeCallBack = new CloseCallBack(this, "irew_input_value_base");
                        lsp.setCloseCallBack(closeCallBack);
                        this.getView().showForm(lsp);
                    } else {
                        // Any other field type opens the generic value input form, with the field
                        // metadata and operator as custom parameters. The result returns as
                        // irew_input_value.
                        FormShowParameter param = new FormShowParameter();
                        param.getOpenStyle().setShowType(ShowType.Modal);
                        param.setFormId("irew_input_value");
                        // 业务参数
                        JSONObject businessParam = new JSONObject();
                        businessParam.put("fieldType", field.getFieldType());
                        businessParam.put("comboItems", field.getComboItems());
                        if (Objects.equals(queryCondition, "in") || Objects.equals(queryCondition, "not in")) {
                            businessParam.put("multiSelect", true);
                        } else {
                            businessParam.put("multiSelect", false);
                        }
                        businessParam.put("fieldName", field.getFieldName());
                        businessParam.put("fieldId", field.getFieldId());
                        businessParam.put("condition", queryCondition);
                        param.setCustomParams(businessParam);
                        CloseCallBack closeCallBack = new CloseCallBack(this, "irew_input_value");
                        param.setCloseCallBack(closeCallBack);
                        this.getView().showForm(param);
                    }
                }
            }
        }
    }

    /**
     * Serializes the field tree into the chooser's parameters. When flag is set, it first prunes
     * the first child node's children down to fields already listed in queryfieldentity for this
     * entity. rowindex depends on actionId, and the chooser's result returns under actionId.
     */
    private void showQueryFieldModifyValForm(TreeNode entityFieldTreeNode, String entityNumber, String entityAlias
            , String actionId, String selectFieldValue, boolean flag) {
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("irew_choose_field");
        String nodesJson = SerializationUtils.toJsonString(entityFieldTreeNode);
        List<TreeNode> children = entityFieldTreeNode.getChildren();
        // Pruning keeps a tree child only if some display-field row of the same entity names it.
        // The child id's last dotted part is compared against the first part of a dotted
        // query_field, or against the whole field when there is no dot.
        if (flag) {
            final DynamicObjectCollection queryFieldList = this.getModel().getEntryEntity("queryfieldentity");
            final TreeNode node = children.get(0);
            final List<TreeNode> nodeChild = node.getChildren();
            Iterator<TreeNode> iterator = nodeChild.iterator();
            while (iterator.hasNext()) {
                boolean removeFlag = true;
                TreeNode child = iterator.next();
                for (DynamicObject queryField : queryFieldList) {
                    String query_entity = queryField.getString("query_entity");
                    if (!query_entity.equals(entityNumber)) {
                        continue;
                    }
                    final String query_field = queryField.getString("query_field");
                    // Example: query_field "org.name" gives "org", which matches a tree child id
                    // ending in ".org". A plain "amount" matches a child id ending in "amount".
                    final String[] split = query_field.split("\\.");
                    String field = split[split.length - 1];
                    if (split.length > 1) {
                        field = split[0];
                    }
                    final String[] nodeIds = child.getId().split("\\.");
                    final String nodeId = nodeIds[nodeIds.length - 1];
                    if (field.equals(nodeId)) {
                        removeFlag = false;
                    }
                }
                if (removeFlag) {
                    iterator.remove();
                }
            }
            // The tree is serialized again, because the first JSON was taken before the pruning.
            nodesJson = SerializationUtils.toJsonString(entityFieldTreeNode);
        }

        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.getCustomParams().put("entityalias", entityAlias);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("selectfieldvalue", selectFieldValue);
        // rowindex is the focused query-condition row for source_entity_field, fixed at 0 for
        // main_entity_field, and -1 for any other action.
        if ("source_entity_field".equals(actionId)) {
            showParameter.getCustomParams().put("rowindex", this.getModel().getEntryCurrentRowIndex("queryconfigentity"));
        } else if ("main_entity_field".equals(actionId)) {
            showParameter.getCustomParams().put("rowindex", 0);
        } else {
            showParameter.getCustomParams().put("rowindex", -1);
        }
        showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Builds the field tree of one entity with its primary key field included, passing true and
     * ".id" to the platform tree builder.
     */
    private TreeNode buildTreeNodesByEntityType(MainEntityType mainEntityType) {
        QueryEntityTreeBuildParameter parameter = new QueryEntityTreeBuildParameter(mainEntityType);
        parameter.setIncludePKField(true);
        return QueryEntityParseHelper.buildBillTreeNodes(parameter, true, ".id");
    }

    /**
     * Returns the focused row of an entry, or null when the name is empty, the entry has no rows,
     * or no row is focused.
     */
    private DynamicObject getEntryCurrentSelectDynamicObject(String entryPropNumber) {
        DynamicObject dynObject = null;
        if (!StringUtils.isEmpty(entryPropNumber)) {
            DynamicObjectCollection dynColl = this.getModel().getEntryEntity(entryPropNumber);
            int selectRowIndex = this.getModel().getEntryCurrentRowIndex(entryPropNumber);
            if (selectRowIndex >= 0 && dynColl.size() > 0) {
                dynObject = dynColl.get(selectRowIndex);
            }
        }
        return dynObject;
    }

    /**
     * Puts one field tree per resolvable entity under a synthetic root with id father, then opens
     * the multi-select chooser. Nodes whose entity number and alias are both null are skipped. A
     * null or empty list opens nothing.
     */
    private void importQuerySelectField(List<QueryEntityTreeNode> queryEntityList) {
        if (queryEntityList != null && queryEntityList.size() > 0) {
            List<TreeNode> nodes = Lists.newArrayList();
            TreeNode treeNode = new TreeNode();
            treeNode.setId("father");
            treeNode.setText(ResManager.loadKDString("数据源","CustomEngineMainPlugin_31",
                    "imc-irew-formplugin", new Object[0]));
            for (QueryEntityTreeNode node : queryEntityList) {
                // Prefers the entity number, falling back to the alias.
                // getQueryEntityConditionRelation sets the alias to the source code, so source
                // nodes still resolve when their number lookup fails.
                String entityNumber = node.getEntityNumber() == null ? node.getEntityAlias() : node.getEntityNumber();
                if (entityNumber == null) {
                    continue;
                }
                MainEntityType dt = EntityMetadataCache.getDataEntityType(entityNumber);
                QueryEntityTreeBuildParameter parameter = new QueryEntityTreeBuildParameter(dt);
                parameter.setIncludePKField(true);

                TreeNode entityFieldTreeNode = QueryEntityParseHelper.buildBillTreeNodes(parameter, false, "");
                nodes.add(entityFieldTreeNode);
            }
            treeNode.setChildren(nodes);
            showQuerySelectFieldForm(treeNode, "true", "importfieldbtn");
        }
    }

    /**
     * Drops root children that have no children, reuse the root's id, or have an empty id, then
     * opens irew_choose_query_field. The chosen names come back comma-separated to closedCallBack
     * under actionId.
     */
    private void showQuerySelectFieldForm(TreeNode entityFieldTreeNode, String isMultiSelect, final String actionId) {
        final FormShowParameter showParameter = new FormShowParameter();
        String id = entityFieldTreeNode.getId();
        List<TreeNode> children = entityFieldTreeNode.getChildren();
        // The filter runs on the same tree object that is then serialized, so the removed nodes
        // never reach the chooser.
        children.removeIf(next -> next.getChildren() == null || next.getId().equals(id) || StringUtils.isEmpty(next.getId()));
        showParameter.setFormId("irew_choose_query_field");
        String nodesJson = SerializationUtils.toJsonString(entityFieldTreeNode);

        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.getCustomParams().put("ismulti", isMultiSelect);
        showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Returns the main entity node first, followed by one node per distinct source code, with each
     * source's child nodes added under it. Returns null when no main entity is set, which
     * importQuerySelectField treats as nothing to show.
     */
    private List<QueryEntityTreeNode> getQueryEntityConditionRelation() {
        DynamicObjectCollection dynColl = this.getModel().getEntryEntity("sourceentity");
        QueryEntityTreeNode mainEntityNode = new QueryEntityTreeNode();
        DynamicObject mainEntity = (DynamicObject) this.getModel().getValue("basedatafield");
        if (mainEntity == null) {
            return null;
        }
        // The main node's alias is the main entity's name, while source nodes use their code as
        // alias. A source code equal to that name would therefore be merged into the main node.
        mainEntityNode.setEntityAlias(mainEntity.getString("name"));
        mainEntityNode.setEntityNumber(mainEntity.getString("number"));

        List<QueryEntityTreeNode> list = new ArrayList<>(16);
        list.add(mainEntityNode);
        Iterator<DynamicObject> dynIterator = dynColl.iterator();
        while (dynIterator.hasNext()) {
            DynamicObject dynObj = dynIterator.next();
            // Rows without a source code are skipped, so an unfilled source row adds no node.
            if (dynObj.getString("source_code") != null) {
                QueryEntityTreeNode parentNode = new QueryEntityTreeNode();
                parentNode.setEntityAlias(dynObj.getString("source_code"));
                parentNode.setEntityNumber(getEntityNumberByAlias(dynObj.getString("source_code"), mainEntity.getString("name")));
                // A source code seen before gets another child on the existing node instead of a
                // second top-level node. isContainEntityTreeNode compares by alias.
                if (!isContainEntityTreeNode(list, parentNode)) {
                    addChildQueryEntityToParentQuery(dynObj, parentNode, mainEntity.getString("name"));
                    list.add(parentNode);
                } else {
                    Iterator<QueryEntityTreeNode> entryTreeIterator = list.iterator();
                    while (entryTreeIterator.hasNext()) {
                        QueryEntityTreeNode entityTreeNode = entryTreeIterator.next();
                        if (entityTreeNode.getEntityAlias().equals(parentNode.getEntityAlias())) {
                            addChildQueryEntityToParentQuery(dynObj, entityTreeNode, mainEntity.getString("name"));
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Adds a child node whose number is the source code and whose alias and name come from the
     * first sourceentity row with that code. The parent's child list is created on first use.
     */
    private void addChildQueryEntityToParentQuery(DynamicObject dynObj, QueryEntityTreeNode parentNode, String mainEntityName) {
        QueryEntityTreeNode childNode = new QueryEntityTreeNode();
        childNode.setEntityNumber(dynObj.getString("source_code"));
        childNode.setParent(parentNode);
        DynamicObjectCollection sourceEntity = getModel().getEntryEntity("sourceentity");
        if (!CollectionUtils.isEmpty(sourceEntity)) {
            for (DynamicObject entity : sourceEntity) {
                String source_code = entity.getString("source_code");
                String source_name = entity.getString("source_name");
                if (source_code.equals(dynObj.getString("source_code"))) {
                    childNode.setEntityAlias(source_name);
                    childNode.setEntityName(source_name);
                    break;
                }
            }
        }
        // The parent's child list starts out null and is created here on first use, before the new
        // child is added.
        if (parentNode.getChildList() == null) {
            List<QueryEntityTreeNode> childList = new ArrayList<>();
            parentNode.setChildList(childList);
        }
        parentNode.getChildList().add(childNode);
    }

    /**
     * Resolves an alias to an entity code. First it searches source rows whose name or code equals
     * the alias. If none matches, it compares the alias with mainEntityName and returns the main
     * entity's number when they are equal. Callers pass either the main entity's name or its
     * number as mainEntityName.
     */
    private String getEntityNumberByAlias(String entityAlias, String mainEntityName) {
        String entityNumber = null;
        if (!StringUtils.isEmpty(entityAlias)) {
            DynamicObjectCollection dynColl = this.getModel().getEntryEntity("sourceentity");
            Iterator<DynamicObject> iterator = dynColl.iterator();
            while (iterator.hasNext()) {
                DynamicObject dynObj = iterator.next();
                String curEntityAlias = dynObj.getString("source_name");
                String source_code = dynObj.getString("source_code");
                if (entityAlias.equals(curEntityAlias) || entityAlias.equals(source_code)) {
                    entityNumber = dynObj.getString("source_code");
                    break;
                }
            }
        }

        // Example: with mainEntityName "Bill" and alias "Bill", the main entity's number is
        // returned. With alias "Other" the result stays null.
        if (entityNumber == null && entityAlias != null && mainEntityName != null) {
            if (entityAlias.equals(mainEntityName)) {
                DynamicObject mainEntity = (DynamicObject) this.getModel().getValue("basedatafield");
                if (mainEntity != null) {
                    entityNumber = mainEntity.getString("number");
                }
            }
        }
        return entityNumber;
    }

    /**
     * True when any node in the list has the same alias as currentNode. Nodes with the same number
     * but different aliases count as different.
     */
    private boolean isContainEntityTreeNode(List<QueryEntityTreeNode> entityNodeList, QueryEntityTreeNode currentNode) {
        boolean isContain = false;
        Iterator<QueryEntityTreeNode> iterator = entityNodeList.iterator();
        while (iterator.hasNext()) {
            QueryEntityTreeNode childNode = iterator.next();
            if (currentNode.getEntityAlias().equals(childNode.getEntityAlias())) {
                isContain = true;
                break;
            }
        }
        return isContain;
    }

    /**
     * 删除实体行
     */
    private void deleteEntryRow(final String entryNumber) {
        // Removes the focused row of entryNumber and then repairs whatever depended on it.
        // Removing a source drops its relation, display-field, condition and comparison rows.
        // Removing a display field drops the comparison rows that use it. Afterwards the relation
        // drop-downs are rebuilt from the remaining sources.
        final IDataModel model = this.getModel();
        int row = model.getEntryCurrentRowIndex(entryNumber);
        // 需要删除的行信息
        final DynamicObject delRowInfo = this.getModel().getEntryRowEntity("sourceentity", row);
        final DynamicObject delRow = this.getModel().getEntryRowEntity("queryfieldentity",row);
        // Both rows are read before the deletion, because afterwards the index would point at a
        // different row. delRowInfo is only used when the deleted entry is sourceentity, and
        // delRow only when it is queryfieldentity.
        model.deleteEntryRow(entryNumber, row);
        // 若删除的是数据源，则发票数据与其他数据源校验中和数据源关联设置可能有脏数据，也需要删除
        if ("sourceentity".equals(entryNumber)) {
            // With no sources left, every source-layout entry is emptied at once, since all of
            // them would be pointing at removed entities.
            DynamicObjectCollection sourceCollection = this.getModel().getEntryEntity("sourceentity");
            if (sourceCollection.size() == 0) {
                this.getModel().deleteEntryData("relationentity");
                this.getModel().deleteEntryData("queryfieldentity");
                this.getModel().deleteEntryData("queryconfigentity");
                this.getModel().deleteEntryData("source_detail_entry");
                return;
            }
            // Otherwise only the rows that name the deleted source code are removed: relations on
            // either side, display fields by query_entity, conditions by condition_entity, and
            // comparisons by data_source2.
            final String source_code = delRowInfo.getString("source_code");
            delRelationDirtyRows(source_code);
            delDirtyRows(source_code, "queryfieldentity", "query_entity");
            delDirtyRows(source_code, "queryconfigentity", "condition_entity");
            delDirtyRows(source_code, "source_detail_entry", "data_source2");
        } else if ("queryfieldentity".equals(entryNumber)) {
            if (delRow == null) {
                return;
            }
            // 根据查询实体、查询字段找到在发票数据和其他数据源校验规则分录删除
            final String queryEntityCode = delRow.getString("query_entity");
            // A comparison row is removed when the first two parts of its invoice field or of its
            // source field equal the deleted entity code and field. Example: deleting xx_src with
            // amount removes a row whose data_source_field2 is "xx_src.amount". Values with no dot
            // never match.
            final String fieldVal = delRow.getString("query_field");
            DynamicObjectCollection sourceDetails = this.getModel().getEntryEntity("source_detail_entry");
            int index = 0;
            LinkedHashMap<String, Integer> delIndex = Maps.newLinkedHashMap();
            for (DynamicObject detail : sourceDetails) {
                int i = detail.getString("invoice_field2").indexOf('.');
                int k = detail.getString("data_source_field2").indexOf('.');
                boolean mainFlag = false;
                boolean detailFlag = false;
                if (i != -1) {
                    String mainEntityCode = detail.getString("invoice_field2").split("\\.")[0];
                    String mainField = detail.getString("invoice_field2").split("\\.")[1];
                    mainFlag = queryEntityCode.equals(mainEntityCode) && fieldVal.equals(mainField);
                }
                if (k != -1) {
                    String detailEntityCode = detail.getString("data_source_field2").split("\\.")[0];
                    String detailField = detail.getString("data_source_field2").split("\\.")[1];
                    detailFlag = queryEntityCode.equals(detailEntityCode) && fieldVal.equals(detailField);
                }
                if (mainFlag || detailFlag) {
                    delIndex.put("del" + index, index);
                }
                index++;
            }
            // Indexes were collected before any deletion, and each deletion shifts later rows up
            // by one. Subtracting the count already removed keeps each index on target. Example:
            // rows 1, 3 and 4 are deleted at 1, then at 3-1=2, then at 4-2=2.
            boolean isFirstDel = true;
            int i = 0;
            for (Integer dRow : delIndex.values()) {
                if (!isFirstDel) {
                    this.getModel().deleteEntryRow("source_detail_entry", dRow - i);
                } else {
                    this.getModel().deleteEntryRow("source_detail_entry", dRow);
                }
                isFirstDel = false;
                i++;
            }
        }
        // Only the entry that was edited is refreshed here. The cascaded deletions above went
        // through the model calls.
        this.getView().updateView(entryNumber);

        // The main entity comes first, then the remaining sources. When no source is left, both
        // combos are given empty lists, so no removed code stays selectable.
        DynamicObjectCollection sourceEntity = this.getModel().getEntryEntity("sourceentity");
        if (!CollectionUtils.isEmpty(sourceEntity)) {
            List<ComboItem> items = new ArrayList<>(10);
            ComboItem baseitem = new ComboItem();
            DynamicObject basedatafield = (DynamicObject) this.getModel().getValue("basedatafield");
            if (basedatafield != null) {
                baseitem.setValue(basedatafield.getString("number"));
                baseitem.setCaption(new LocaleString(basedatafield.getString("name")));
                items.add(baseitem);
            }
            for (DynamicObject entity : sourceEntity) {
                String source_code = entity.getString("source_code");
                String source_name = entity.getString("source_name");
                ComboItem item = new ComboItem();
                item.setValue(source_code);
                item.setCaption(new LocaleString(source_name));
                items.add(item);
            }
            ComboEdit mainEntity = this.getControl("main_entity");
            mainEntity.setComboItems(items);
            ComboEdit comboEdit = this.getControl("source_entity");
            comboEdit.setComboItems(items);
        } else {
            ComboEdit mainEntity = this.getControl("main_entity");
            mainEntity.setComboItems(new ArrayList<>());
            ComboEdit comboEdit = this.getControl("source_entity");
            comboEdit.setComboItems(new ArrayList<>());
        }
    }

    /**
     * Deletes every row of entryNumber whose focusKey column equals source_code. Rows with a null
     * value are kept.
     */
    private void delDirtyRows(final String source_code, String entryNumber, String focusKey) {
        DynamicObjectCollection queryFieldCollection = this.getModel().getEntryEntity(entryNumber);
        int index = 0;
        LinkedHashMap<String, Integer> delIndex = Maps.newLinkedHashMap();
        for (DynamicObject queryField : queryFieldCollection) {
            String query_entity = queryField.getString(focusKey);
            if (query_entity != null && query_entity.equals(source_code)) {
                delIndex.put("del" + index, index);
            }
            index++;
        }
        boolean isFirstDel = true;
        int i = 0;
        // Same shift correction as in deleteEntryRow: the n-th deletion subtracts the n-1 rows
        // already removed before it.
        for (Integer delRow : delIndex.values()) {
            if (!isFirstDel) {
                this.getModel().deleteEntryRow(entryNumber, delRow - i);
            } else {
                this.getModel().deleteEntryRow(entryNumber, delRow);
            }
            isFirstDel = false;
            i++;
        }
    }

    /**
     * Deletes relation rows that name sourceCode on either side. Rows where either side is still
     * empty are kept, even when the other side matches.
     */
    private void delRelationDirtyRows(final String sourceCode) {
        DynamicObjectCollection relationCollection = this.getModel().getEntryEntity("relationentity");
        int index = 0;
        LinkedHashMap<String, Integer> delIndex = Maps.newLinkedHashMap();
        for (DynamicObject relation : relationCollection) {
            String source_entity = relation.getString("source_entity");
            String main_entity = relation.getString("main_entity");
            if (source_entity != null && main_entity != null) {
                if (source_entity.equals(sourceCode) || main_entity.equals(sourceCode)) {
                    delIndex.put("del" + index, index);
                }
            }
            index++;
        }
        boolean isFirstDel = true;
        int i = 0;
        for (Integer delRow : delIndex.values()) {
            if (!isFirstDel) {
                this.getModel().deleteEntryRow("relationentity", delRow - i);
            } else {
                this.getModel().deleteEntryRow("relationentity", delRow);
            }
            isFirstDel = false;
            i++;
        }
    }

    /**
     * Dispatches each chooser's result by action id, compared without regard to case. Empty or
     * null results are ignored so that cancelling a chooser changes nothing. Each branch writes
     * into the focused row of its entry, except the irew_engine_rule_return pair, which uses the
     * row index passed through the chooser.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getActionId().equalsIgnoreCase("btnimportentity")) {
            setImportEntry(closedCallBackEvent);
        } else if (closedCallBackEvent.getActionId().equalsIgnoreCase("importfieldbtn")) {
            // The query-field chooser returns the picked field names as one comma-separated
            // string.
            String returnFieldNames = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isEmpty(returnFieldNames)) {
                return;
            }
            setQueryFields(returnFieldNames);
        } else if (closedCallBackEvent.getActionId().equalsIgnoreCase("main_entity_field")
                || closedCallBackEvent.getActionId().equalsIgnoreCase("source_entity_field")) {
            DynamicObjectCollection dynColl = this.getModel().getEntryEntity("relationentity");
            if (dynColl == null) {
                return;
            }
            int selectRowIndex = this.getModel().getEntryCurrentRowIndex("relationentity");
            // The flag tells which column was picked: 1 for the right-hand source field, 2 for the
            // left-hand main field.
            int flag = closedCallBackEvent.getActionId().equalsIgnoreCase("source_entity_field") ? 1 : 2;
            if (selectRowIndex >= 0) {
                DynamicObject dynObject = dynColl.get(selectRowIndex);
                String selectFieldNumber = (String) closedCallBackEvent.getReturnData();
                if (!StringUtils.isEmpty(selectFieldNumber)) {
                    String main_entity = dynObject.getString("main_entity");
                    String main_entity_field = dynObject.getString("main_entity_field");
                    String source_entity = dynObject.getString("source_entity");
                    String source_entity_field = dynObject.getString("source_entity_field");
                    if (flag == 1) {
                        // When both sides name the same entity, the two relation fields may not be
                        // the same. Example: M.id to M.id is refused, while M.id to M.parent is
                        // accepted.
                        if (StringUtils.equals(main_entity, source_entity) && StringUtils.equals(main_entity_field, selectFieldNumber)) {
                            this.getView().showErrorNotification(ResManager.loadKDString("同一实体无法配置相同关系字段",
                                    "CustomEngineMainPlugin_32", "imc-irew-formplugin"));
                            return;
                        }
                        dynObject.set("source_entity_field", selectFieldNumber);
                    } else {
                        if (StringUtils.equals(main_entity, source_entity) && StringUtils.equals(source_entity_field, selectFieldNumber)) {
                            this.getView().showErrorNotification(ResManager.loadKDString("同一实体无法配置相同关系字段",
                                    "CustomEngineMainPlugin_32", "imc-irew-formplugin"));
                            return;
                        }
                        dynObject.set("main_entity_field", selectFieldNumber);
                    }
                    this.getView().updateView("relationentity");
                }
            }
        } else if (closedCallBackEvent.getActionId().equalsIgnoreCase("invoice_field2")) {
            DynamicObjectCollection dynColl = this.getModel().getEntryEntity("source_detail_entry");
            if (dynColl == null) {
                return;
            }
            int selectRowIndex = this.getModel().getEntryCurrentRowIndex("source_detail_entry");
            if (selectRowIndex >= 0) {
                DynamicObject dynObject = dynColl.get(selectRowIndex);
                String selectFieldNumber = (String) closedCallBackEvent.getReturnData();
                if (!StringUtils.isEmpty(selectFieldNumber)) {
                    // Keeps only the text before the second dot. Example: "a.b.c" becomes "a.b",
                    // while "a.b" has no second dot and stays as it is.
                    final int i = selectFieldNumber.indexOf('.', selectFieldNumber.indexOf('.') + 1);
                    if (i != -1) {
                        selectFieldNumber = selectFieldNumber.substring(0, i);
                    }
                    dynObject.set("invoice_field2", selectFieldNumber);
                    // A new invoice field makes the old operator and compared field meaningless,
                    // so both are cleared.
                    dynObject.set("conditionbasedata1", null);
                    dynObject.set("data_source_field2", "");
                    this.getView().updateView("source_detail_entry");
                }
            }
        } else if (closedCallBackEvent.getActionId().equalsIgnoreCase("entity_filed")) {
            DynamicObjectCollection dynColl = this.getModel().getEntryEntity("queryconfigentity");
            if (dynColl == null) {
                return;
            }
            // The operator and both value fields are reset before the path is stored, since they
            // were chosen for the previous field.
            int selectRowIndex = this.getModel().getEntryCurrentRowIndex("queryconfigentity");
            this.getModel().setValue("conditionbasedata", null, selectRowIndex);
            this.getModel().setValue("condition_val", "", selectRowIndex);
            this.getModel().setValue("condition_val_hide", "", selectRowIndex);
            String condition_entity = (String) this.getModel().getValue("condition_entity", selectRowIndex);
            if (selectRowIndex >= 0) {
                DynamicObject dynObject = dynColl.get(selectRowIndex);
                String selectFieldNumber = (String) closedCallBackEvent.getReturnData();
                if (StringUtils.isNotEmpty(selectFieldNumber)) {
                    // The path is cut after its first segment whose field has a base entity, and
                    // kept whole when no segment does. Example: for "a.b.c" where only b is base
                    // data, the loop stops with index 2 and stores "a.b". A path with no base-data
                    // segment leaves index at length plus one, which is clamped to the full
                    // length.
                    String[] fields = selectFieldNumber.split("\\.");
                    int index = 1;
                    for (String field : fields) {
                        EntityField entityField = MetadataUtil.getEntityField(condition_entity, field);
                        if (entityField != null) {
                            String baseEntityId = entityField.getBaseEntityId();
                            if (baseEntityId != null) {
                                break;
                            }
                        }
                        index++;
                    }
                    StringBuilder sb = new StringBuilder();
                    if (index > fields.length) {
                        index = fields.length;
                    }
                    IntStream.range(0, index).forEach(f -> sb.append(fields[f]).append('.'));
                    selectFieldNumber = sb.substring(0, sb.length() - 1);
                    if (!StringUtils.isEmpty(selectFieldNumber)) {
                        dynObject.set("entity_filed", selectFieldNumber);
                        this.getView().updateView("queryconfigentity");
                    }
                    return;
                }
            }
        } else if (closedCallBackEvent.getActionId().equalsIgnoreCase("irew_input_value")) {
            // 值录入弹出框回填
            HashMap<String, Object> returnFieldNames = (HashMap<String, Object>) closedCallBackEvent.getReturnData();
            // Nothing is filled when the form returned neither a name nor a value, or returned the
            // text "null" for both.
            if (returnFieldNames == null) {
                return;
            }
            // 获取返回值
            String returnName = (String) returnFieldNames.get("name");
            String returnValue = (String) returnFieldNames.get("value");
            if ((StringUtils.isEmpty(returnName) && StringUtils.isEmpty(returnValue))
                    || ("null".equals(returnName) && "null".equals(returnValue))) {
                // 如返回值为空，则不回填
                return;
            }
            DynamicObjectCollection dynColl = this.getModel().getEntryEntity("queryconfigentity");
            int selectRowIndex = this.getModel().getEntryCurrentRowIndex("queryconfigentity");
            if (selectRowIndex >= 0) {
                DynamicObject dynObject = dynColl.get(selectRowIndex);
                // 若返回值为自定义，则将返回值赋给 返回值名称
                if (ResManager.loadKDString("自定义", "CustomEngineMainPlugin_33", "imc-irew-formplugin").equals(returnName)) {
                    returnName = returnValue;
                }
                dynObject.set("condition_val", returnName);
                dynObject.set("condition_val_hide", returnValue);
                this.getView().updateView("queryconfigentity");
            }
        } else if (closedCallBackEvent.getActionId().equalsIgnoreCase("irew_input_value_base")) {
            // Names and primary keys of the picked rows are kept in two parallel lists.
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            List<Object> idlist = Lists.newArrayList();
            List<String> namelist = Lists.newArrayList();
            for (int i = 0; i < returnData.size(); i++) {
                ListSelectedRow listSelectedRow = returnData.get(i);
                String name = listSelectedRow.getName();
                Long pkValue = (Long) listSelectedRow.getPrimaryKeyValue();
                idlist.add(pkValue);
                namelist.add(name);
            }
            DynamicObjectCollection dynColl = this.getModel().getEntryEntity("queryconfigentity");
            int selectRowIndex = this.getModel().getEntryCurrentRowIndex("queryconfigentity");
            if (selectRowIndex >= 0) {
                DynamicObject dynObject = dynColl.get(selectRowIndex);
                // List text has its brackets stripped. Example: ids [101, 102] are stored as "101,
                // 102", the names as "A, B". The names are shown, while the ids go into
                // condition_val_hide.
                dynObject.set("condition_val", StringUtils.strip(namelist.toString(), "[]"));
                dynObject.set("condition_val_hide", StringUtils.strip(idlist.toString(), "[]"));
                this.getView().updateView("queryconfigentity");
            }
        } else if (closedCallBackEvent.getActionId().equalsIgnoreCase("source_input_value")) {
            HashMap<String, Object> returnFieldNames = (HashMap<String, Object>) closedCallBackEvent.getReturnData();
            if (returnFieldNames == null) {
                return;
            }
            // 获取返回值
            String returnName = (String) returnFieldNames.get("name");
            String returnValue = (String) returnFieldNames.get("value");
            DynamicObjectCollection dynColl = this.getModel().getEntryEntity("source_detail_entry");
            int selectRowIndex = this.getModel().getEntryCurrentRowIndex("source_detail_entry");
            if (selectRowIndex >= 0) {
                DynamicObject dynObject = dynColl.get(selectRowIndex);
                // 若返回值为自定义，则将返回值赋给 返回值名称
                if (ResManager.loadKDString("自定义", "CustomEngineMainPlugin_33", "imc-irew-formplugin").equals(returnName)) {
                    returnName = returnValue;
                }
                // 当条件运算符为 = 或 != 且值为空时，默认值为null
                DynamicObject conditionBaseData = dynObject.getDynamicObject("conditionbasedata1");
                if (conditionBaseData != null) {
                    String number = conditionBaseData.getString("number");
                    if ("=".equals(number) || "!=".equals(number)) {
                        if (StringUtils.isEmpty(returnName)) {
                            returnName = "null";
                        }
                    }
                }
                // The shown name goes into data_source_field2 and the raw value into finalvalue.
                dynObject.set("data_source_field2", returnName);
                dynObject.set("finalvalue", returnValue);
                this.getView().updateView("source_detail_entry");
            }
        } else if (closedCallBackEvent.getActionId().equalsIgnoreCase("source_input_value_base")) {
            // Same joining as for the query-condition picks, but written into the comparison row:
            // names go into data_source_field2, ids into finalvalue.
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            List<Object> idlist = Lists.newArrayList();
            List<String> namelist = Lists.newArrayList();
            for (int i = 0; i < returnData.size(); i++) {
                ListSelectedRow listSelectedRow = returnData.get(i);
                String name = listSelectedRow.getName();
                Long pkValue = (Long) listSelectedRow.getPrimaryKeyValue();
                idlist.add(pkValue);
                namelist.add(name);
            }
            DynamicObjectCollection dynColl = this.getModel().getEntryEntity("source_detail_entry");
            int selectRowIndex = this.getModel().getEntryCurrentRowIndex("source_detail_entry");
            if (selectRowIndex >= 0) {
                DynamicObject dynObject = dynColl.get(selectRowIndex);
                dynObject.set("data_source_field2", StringUtils.strip(namelist.toString(), "[]"));
                dynObject.set("finalvalue", StringUtils.strip(idlist.toString(), "[]"));
                this.getView().updateView("source_detail_entry");
            }
        } else if (closedCallBackEvent.getActionId().equalsIgnoreCase("irew_engine_rule_return")
                || closedCallBackEvent.getActionId().equalsIgnoreCase("irew_engine_rule_return2")) {
            // The chooser returns the row index it was opened for and the picked field path.
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            DynamicObjectCollection dynColl = this.getModel().getEntryEntity("source_detail_entry");
            if (dynColl == null) {
                return;
            }
            int rowIndex = (int) returnData.get("rowIndex");
            String field = (String) returnData.get("returnField");
            if (rowIndex >= 0) {
                DynamicObject dynObject = dynColl.get(rowIndex);
                // The first chooser sets the invoice field and clears the operator and compared
                // field, matching the handling of invoice_field2 above.
                if (closedCallBackEvent.getActionId().equalsIgnoreCase("irew_engine_rule_return")) {
                    dynObject.set("invoice_field2", field);
                    dynObject.set("conditionbasedata1", null);
                    dynObject.set("data_source_field2", "");
                } else {
                    // The compared field is accepted only if it falls in the same type group as
                    // the invoice field, by getColumnType. Both are looked up by the last part of
                    // their paths. A field that cannot be found counts as String, so two unknown
                    // fields match.
                    String mainFieldType = "";
                    String sourceFieldType = "";
                    DynamicObject basedatafield = (DynamicObject) this.getModel().getValue("basedatafield");
                    if (basedatafield != null) {
                        final String mainEntityCode = basedatafield.getString("number");
                        final String mainEntityField = dynObject.getString("invoice_field2");
                        String[] entityField = mainEntityField.split("\\.");
                        final EntityField sourceField = MetadataUtil.getEntityField(mainEntityCode, entityField[entityField.length - 1]);
                        if (sourceField != null) {
                            mainFieldType = sourceField.getFieldType();
                        }
                    }
                    String[] entityField = field.split("\\.");
                    final String sourceEntity = dynObject.getString("data_source2");
                    final EntityField sourceField = MetadataUtil.getEntityField(sourceEntity, entityField[entityField.length - 1]);
                    if (sourceField != null) {
                        sourceFieldType = sourceField.getFieldType();
                    }
                    final String mainType = this.getColumnType(mainFieldType);
                    final String sourceType = this.getColumnType(sourceFieldType);
                    if (!mainType.equals(sourceType)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("本行两个字段类型不一致"
                                , "CustomEngineMainPlugin_34", "imc-irew-formplugin"));
                        return;
                    }
                    dynObject.set("data_source_field2", field);
                }
                this.getView().updateView("source_detail_entry");
            }
        }
    }

    /**
     * Groups property types for comparison. Date-like props map to Date, the numeric props and
     * BasedataProp map to Number, and everything else, including an empty type, maps to String.
     */
    private String getColumnType(String dataType) {
        if ("ModifyDateProp".equals(dataType) || "DateTimeProp".equals(dataType) || "CreateDateProp".equals(dataType) || "DateProp".equals(dataType)) {
            return "Date";
        } else if ("LongProp".equals(dataType) || "IntegerProp".equals(dataType) || "DecimalProp".equals(dataType) || "BasedataProp".equals(dataType)) {
            return "Number";
        }
        return "String";
    }

    /**
     * Turns the picked paths into display-field rows. Each path is split into an entity alias and
     * a field part, the alias is resolved to an entity code and name, and a row is added only when
     * the field is not already listed. Its label is taken from the entity metadata, with the base
     * field's label put in front for nested paths.
     */
    private void setQueryFields(String fields) {
        String[] fieldNames = fields.split(",");
        int length = fieldNames.length;
        int row = this.getModel().getEntryRowCount("queryfieldentity");
        // Rejects when existing rows plus picked fields exceed twenty. Example: 18 rows and 2 picks
        // are accepted, 18 rows and 3 picks are refused, so an import never brings the entry above
        // twenty.
        if (length + row > 20) {
            this.getView().showErrorNotification(ResManager.loadKDString("仅限添加20个查询字段",
                    "CustomEngineMainPlugin_15", "imc-irew-formplugin"));
            return;
        }
        // The collection is read once before the loop, and checkFieldExists looks in it for
        // duplicates.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObjectCollection dynamicObjectCollection = model.getEntityEntity("queryfieldentity");
        // The main entity's number serves as the default alias for paths that have no resolvable
        // entity prefix.
        final DynamicObject mainEntity = (DynamicObject) this.getModel().getValue("basedatafield");
        String mainEntityName = "";
        if (mainEntity != null){
            mainEntityName = mainEntity.getString("number");
        }
        for (int i = 0; i < fieldNames.length; i++) {
            String fullFieldName = fieldNames[i];
            String[] fieldName = fullFieldName.split("\\.");
            String entityAlias = null;
            String entityNumber = null;
            String fieldAlias = "";
            String displayName = "";
            AbstractMap.SimpleEntry<String, Boolean> displayNameEntry = new AbstractMap.SimpleEntry<>("", false);

            // The first part is tried as an alias. If it resolves to nothing, the field is taken
            // to belong to the main entity.
            if (fieldName.length > 1) {
                entityAlias = fieldName[0];
                entityNumber = getEntityNumberByAlias(entityAlias,mainEntityName);
            }
            if (entityNumber == null) {
                entityAlias = mainEntityName;
                entityNumber = getEntityNumberByAlias(entityAlias,mainEntityName);
            }
            // Paths whose entity is neither a source nor the main entity are skipped.
            String entityName = getEntityNameByAlias(entityAlias);
            if (StringUtils.isEmpty(entityName)) {
                continue;
            }
            String fieldValue = null;
            String fieldBaseData = "";
            // The base segment and field are taken from the end of the path. Example:
            // "src.org.name" gives base org and field name. "src.org.parent.name" gives base org
            // and field "parent.name". Two parts give the last part with no base, and a path that
            // splits into nothing is kept whole.
            if (fieldName.length == 0) {
                fieldValue = fullFieldName;
            } else {
                if (fieldName.length == 3) {
                    fieldBaseData = fieldName[fieldName.length - 2];
                    fieldValue = fieldName[fieldName.length - 1];
                } else if (fieldName.length == 4) {
                    fieldBaseData = fieldName[fieldName.length - 3];
                    fieldValue = fieldName[fieldName.length - 2] + "." + fieldName[fieldName.length - 1];
                } else {
                    fieldValue = fieldName[fieldName.length - 1];
                }
            }

            // Only paths with two or more parts are added. fieldAlias is everything after the
            // first part, so "src.org.name" is stored as "org.name".
            if (fieldName.length != 1) {
                final StringBuilder fieldValues = new StringBuilder(fieldName[1]);
                int segment = 2;
                while (segment < fieldName.length) {
                    fieldValues.append('.').append(fieldName[segment]);
                    segment++;
                }
                fieldAlias = fieldValues.toString();

                if (!checkFieldExists(dynamicObjectCollection, fieldAlias, entityAlias)) {
                    IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                    DataEntityPropertyCollection properties = dataEntityType.getProperties();
                    String baseName = "";
                    final Iterator<IDataEntityProperty> propIterator = properties.iterator();
                    while (propIterator.hasNext()) {
                        final IDataEntityProperty dtProp = propIterator.next();
                        // A property named after the base segment gets its label from
                        // findProperty and ends the scan. A property named after the field
                        // itself keeps its own label, together with whether it is an entry.
                        if (dtProp.getName().equals(fieldBaseData)) {
                            if (dtProp.getDisplayName() != null) {
                                baseName = dtProp.getDisplayName().toString();
                            } else {
                                baseName = dtProp.getAlias();
                            }
                            displayName = findProperty(fieldValue,dtProp);
                            break;
                        } else {
                            if (dtProp.getName().equals(fieldValue)) {
                                if (dtProp.getDisplayName() != null) {
                                    displayName = dtProp.getDisplayName().toString();
                                } else {
                                    displayName = dtProp.getAlias();
                                }
                                displayNameEntry = new AbstractMap.SimpleEntry<>(displayName, dtProp instanceof EntryProp);
                            }
                        }
                    }
                    
                    // A row is skipped only when the matched field is itself an entry property and
                    // its label was not replaced by a base-segment match. Otherwise the label gets
                    // the base label in front when one was found, for example "Org.Name".
                    if (!displayNameEntry.getValue() || !displayName.equals(displayNameEntry.getKey())){
                        if (!StringUtils.isEmpty(baseName)) {
                            displayName = baseName + "." + displayName;
                        }
                        // The new row stores the entity code, the entity name, the field alias and
                        // the display label.
                        int index = this.getModel().createNewEntryRow("queryfieldentity");
                        this.getModel().setValue("query_entity", entityNumber, index);
                        this.getModel().setValue("query_entity_name", entityName, index);
                        this.getModel().setValue("query_field", fieldAlias, index);
                        this.getModel().setValue("query_field_name", displayName, index);
                    }
                }
            }
        }
    }

    /**
     * Looks up the label of fieldValue inside the type behind dtProp: a base-data type or an
     * entry's item type. A two-part value walks one base-data level further and returns
     * "Base.Field" labels. Any other property type, or no match, returns an empty string. Labels
     * fall back to the alias when there is no display name.
     */
    private String findProperty(String fieldValue,IDataEntityProperty dtProp) {
        String displayName = "";
        MainEntityType basedataType = null;
        DataEntityPropertyCollection properties = null;
        if (dtProp instanceof BasedataProp) {
            BasedataProp basedataProp = (BasedataProp) dtProp;
            basedataType = (MainEntityType) basedataProp.getComplexType();
            properties = basedataType.getProperties();
        } else if (dtProp instanceof EntryProp) {
            EntryProp entryProp = (EntryProp) dtProp;
            IDataEntityType entryEntitytype = entryProp.getItemType();
            properties = entryEntitytype.getProperties();
        }

        if (properties != null){
            // Example: for fieldValue "parent.name" the search finds the base-data property
            // parent, then name inside parent's type, and returns parent's label, a dot, and
            // name's label.
            String[] fieldValueArray = fieldValue.split("\\.");
            String baseDataProp = fieldValueArray[0];
            final Iterator<IDataEntityProperty> baseIterator = properties.iterator();
            while (baseIterator.hasNext()){
                IDataEntityProperty baseProp = baseIterator.next();
                if (fieldValueArray.length > 1 && baseProp instanceof BasedataProp && baseProp.getName().equals(baseDataProp)){
                    String baseDataPropVal = fieldValueArray[1];
                    BasedataProp basedataProp = (BasedataProp) baseProp;
                    basedataType = (MainEntityType) basedataProp.getComplexType();
                    properties = basedataType.getProperties();
                    final Iterator<IDataEntityProperty> endBaseIterator = properties.iterator();
                    while (endBaseIterator.hasNext()){
                        IDataEntityProperty endBaseProp = endBaseIterator.next();
                        if (endBaseProp.getName().equals(baseDataPropVal)) {
                            displayName = basedataProp.getDisplayName() == null ? basedataProp.getAlias() : basedataProp.getDisplayName().toString();
                            String propDisplayName = endBaseProp.getDisplayName() == null ? endBaseProp.getAlias() : endBaseProp.getDisplayName().toString();
                            displayName = displayName + "." + propDisplayName;
                            return displayName;
                        }
                    }
                } else if (baseProp.getName().equals(fieldValue)){
                    // A one-part value, or a first part that is not base data, matches a property
                    // by its full name and returns that property's own label.
                    if (baseProp.getDisplayName() != null) {
                        displayName = baseProp.getDisplayName().toString();
                    } else {
                        displayName = baseProp.getAlias();
                    }
                    return displayName;
                }
            }
        }
        return displayName;
    }

    /**
     * 判断字段是否已经存在在查询字段分录中的
     */
    private boolean checkFieldExists(DynamicObjectCollection dynamicObjectCollection, String fieldAlias, String entityAlias) {
        // A field counts as already listed when query_field matches and the alias equals either
        // the stored entity code or the stored entity name.
        final Iterator<DynamicObject> iterator = dynamicObjectCollection.iterator();
        while (iterator.hasNext()) {
            final DynamicObject detail = iterator.next();
            final String query_field = detail.getString("query_field");
            final String query_entity = detail.getString("query_entity");
            final String query_entity_name = detail.getString("query_entity_name");
            if (fieldAlias.equals(query_field) && (entityAlias.equals(query_entity) || entityAlias.equals(query_entity_name))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the display name for an alias. First it searches the source rows by name or code, then
     * it compares against the main entity's name or number. It returns null when nothing matches.
     */
    private String getEntityNameByAlias(String entityAlias) {
        String entityName = null;
        if (!StringUtils.isEmpty(entityAlias)) {
            DynamicObjectCollection dynColl = this.getModel().getEntryEntity("sourceentity");
            Iterator<DynamicObject> iterator = dynColl.iterator();
            while (iterator.hasNext()) {
                DynamicObject dynObj = iterator.next();
                String curEntityAlias = dynObj.getString("source_name");
                String source_code = dynObj.getString("source_code");
                if (entityAlias.equals(curEntityAlias) || entityAlias.equals(source_code)) {
                    entityName = dynObj.getString("source_name");
                    break;
                }
            }
        }
        if (entityName == null) {
            DynamicObject mainEntity = (DynamicObject) this.getModel().getValue("basedatafield");
            if (mainEntity != null){
                String mainEntityAlias = mainEntity.getString("name");
                String mainEntityCode = mainEntity.getString("number");
                if (entityAlias.equals(mainEntityAlias) || entityAlias.equals(mainEntityCode)) {
                    entityName = mainEntity.getString("name");
                }
            }
        }
        return entityName;
    }

    /**
     * 导入实体
     */
    private void setImportEntry(final ClosedCallBackEvent closedCallBackEvent) {

        // Picks are ignored when no main entity is set, since sources are only meaningful next to
        // one.
        final DynamicObject basedatafield = (DynamicObject) this.getModel().getValue("basedatafield");
        if (ObjectUtils.isEmpty(basedatafield)) {
            return;
        }
        final String mainEntityNumber = basedatafield.getString("number");
        ListSelectedRowCollection selectRowColl = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (selectRowColl != null) {
            final int chosenRows = selectRowColl.size();
            final int entryRowCount = this.getModel().getEntryRowCount("sourceentity");
            // The whole selection is refused if it would push the count above three. Example: two
            // existing sources plus two picks is refused, while one plus two is accepted.
            if (chosenRows + entryRowCount > 3) {
                this.getView().showErrorNotification(ResManager.loadKDString("仅支持设置最多三个数据源",
                        "CustomEngineMainPlugin_12", "imc-irew-formplugin"));
                return;
            }

            Iterator<ListSelectedRow> selectIterator = selectRowColl.iterator();
            while (selectIterator.hasNext()) {
                ListSelectedRow selectRow = selectIterator.next();
                String sourceCode = selectRow.getNumber();

                // A pick equal to the main entity is skipped with a notice, and the rest of the
                // selection is still added.
                if (mainEntityNumber.equals(sourceCode)){
                    this.getView().showErrorNotification(ResManager.loadKDString("数据源不能与主实体相同，已自动过滤","CustomEngineMainPlugin_35", "imc-irew-formplugin"));
                    continue;
                }

                // The entry is read again for each pick, so a code added earlier in this same loop
                // also counts as a duplicate and is not added twice.
                DynamicObjectCollection sourceCollect = this.getModel().getEntryEntity("sourceentity");
                int num = 0;
                for (DynamicObject source : sourceCollect) {
                    String source_code = source.getString("source_code");
                    if (source_code.equals(sourceCode)) {
                        num++;
                    }
                }
                if (num == 0) {
                    int index = this.getModel().createNewEntryRow("sourceentity");
                    this.getModel().setValue("source_code", sourceCode, index);
                    this.getModel().setValue("source_name", selectRow.getName(), index);
                }
            }
        }
    }

    /**
     * Adjusts each base-data picker before it opens. The main entity uses the bos_listf7 list
     * form. The two operator pickers only offer operators that suit the type of the field on their
     * row.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propertyName = event.getProperty().getName();
        if ("basedatafield".equals(propertyName)) {
            event.getFormShowParameter().setFormId("bos_listf7");
        } else if("conditionbasedata".equals(propertyName)){
            // Without an entity field on the row, the operator list is filtered on number equal to
            // the literal "*" and the user is asked to choose the field first.
            int row = event.getRow();
            String entity_filed = (String) this.getModel().getValue("entity_filed", row);
            if (StringUtils.isEmpty(entity_filed)){
                event.getCustomQFilters().add(new QFilter("number", "=", "*"));
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择该行实体字段","CustomEngineMainPlugin_36",
                        "imc-irew-formplugin"));
                return;
            }
            // 获取字段类型
            String fieldKey = (String) this.getModel().getValue("entity_filed", row);
            String[] entityField = fieldKey.split("\\.");
            String conditionEntity = (String) this.getModel().getValue("condition_entity", row);

            // The field is found by the last part of the entity field path within the row's
            // entity. Fields that cannot be found get the text operators.
            EntityField field = MetadataUtil.getEntityField(conditionEntity, entityField[entityField.length - 1]);
            List<QFilter> qFilters = Lists.newArrayList();
            if (field == null) {
                // 为空则定为文本类型匹配
                qFilters.add(new QFilter("number", "in", QueryCondition.textTypeList));
            } else {
                String fieldType = field.getFieldType();
                // Any type name containing "Date" gets the date operators. Long, decimal and
                // integer types get the numeric list. Combo and base-data types get the combo
                // list, and everything else gets the text list.
                if (StringUtils.isNotEmpty(fieldType) && fieldType.contains("Date")) {
                    qFilters.add(new QFilter("number", "in", QueryCondition.dateTypeList));
                } else if (StringUtils.isNotEmpty(fieldType) && (fieldType.equals("LongProp")
                        || fieldType.equals("DecimalProp") || fieldType.equals("IntegerProp"))) {
                    qFilters.add(new QFilter("number", "in", QueryCondition.decimalTypeList));
                } else if (StringUtils.isNotEmpty(fieldType) && (fieldType.equals("ComboProp") || fieldType.equals("BasedataProp"))) {
                    qFilters.add(new QFilter("number", "in", QueryCondition.comboTypeList));
                } else {
                    qFilters.add(new QFilter("number", "in", QueryCondition.textTypeList));
                }
            }
            event.setCustomQFilters(qFilters);
        } else if ("conditionbasedata1".equals(propertyName)) {
            // The comparison-row picker only narrows its list when a main entity is set. The
            // invoice field is looked up on the main entity by the last part of its path.
            int row = event.getRow();
            DynamicObject basedatafield = (DynamicObject)this.getModel().getValue("basedatafield");
            if (basedatafield != null){
                String mainEntityCode = basedatafield.getString("number");
                String invoice_field2 = (String) this.getModel().getValue("invoice_field2", row);
                String[] entityField = invoice_field2.split("\\.");
                EntityField field = MetadataUtil.getEntityField(mainEntityCode,entityField[entityField.length - 1]);
                List<QFilter> qFilters = Lists.newArrayList();
                if (field == null){
                    // 为空则定为文本类型匹配
                    qFilters.add(new QFilter("number", "in", QueryCondition.textTypeList));
                }else{
                    // Unlike the query-condition picker, BasedataProp is not in the combo branch
                    // here, so base-data invoice fields get the text operators.
                    String fieldType = field.getFieldType();
                    if (StringUtils.isNotEmpty(fieldType) && fieldType.contains("Date")) {
                        qFilters.add(new QFilter("number", "in", QueryCondition.dateTypeList));
                    } else if (StringUtils.isNotEmpty(fieldType) && (fieldType.equals("LongProp")
                            || fieldType.equals("DecimalProp") || fieldType.equals("IntegerProp"))) {
                        qFilters.add(new QFilter("number", "in", QueryCondition.decimalTypeList));
                    } else if (StringUtils.isNotEmpty(fieldType) && fieldType.equals("ComboProp")) {
                        qFilters.add(new QFilter("number", "in", QueryCondition.comboTypeList));
                    } else {
                        qFilters.add(new QFilter("number", "in", QueryCondition.textTypeList));
                    }
                }
                event.setCustomQFilters(qFilters);
            }
        }
    }
}
