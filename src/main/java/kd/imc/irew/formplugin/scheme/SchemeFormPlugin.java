/*
 * Drives the edit form of a risk-check scheme, keeping its fields consistent with the chosen
 * check_type. The value of check_type decides which engines the "engine" picker lists and which
 * captions the "chek_level" combo shows. It also decides which fields the save operation requires.
 * Changing check_type clears the engine entry and rebuilds the combo; afterBindData rebuilds it on
 * load. Toolbar clicks are gated so that engines can only be added once check_type is set, and
 * condition rows stop at five.
 */
package kd.imc.irew.formplugin.scheme;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.imc.irew.common.license.LicenseFormPlugin;
import kd.imc.irew.formplugin.utils.PermissionUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 风险检测方案
 *
 */
public class SchemeFormPlugin extends LicenseFormPlugin implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        // The control lookups are null-checked because the current layout may lack either field;
        // listeners are attached only to fields that exist.
        BasedataEdit engineF7 = this.getControl("engine");
        if (null != engineF7) {
            engineF7.addBeforeF7SelectListener(this);
        }
        BasedataEdit mulUseOrgF7 = this.getControl("mul_use_org");
        if (null != mulUseOrgF7) {
            mulUseOrgF7.addBeforeF7SelectListener(this);
        }
        this.addItemClickListeners("tool_engine");
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        if (StringUtils.equals(key, "engine")) {
            //规则引擎添加过滤信息
            String checkType = (String) this.getModel().getValue("check_type");
            // The default filter matches engines of the same check_type; types "3" and "4" widen
            // it below, e.g. "3" matches engines of type "1" or "3".
            QFilter typeQF = new QFilter("check_type", QCP.in, checkType);
            if (StringUtils.equals(checkType, "3")) {
                typeQF = new QFilter("check_type", QCP.in, Lists.newArrayList("1", "3"));
            } else if (StringUtils.equals(checkType, "4")) {
                typeQF = new QFilter("check_type", QCP.in, Lists.newArrayList("2", "4"));
            }
            //已选择的引擎不再展示
            Set<Long> currentId = this.getModel().getEntryEntity("engine_entry").stream().filter(v -> v.getDynamicObject("engine") != null).map(v -> (Long) v.getDynamicObject("engine").getPkValue()).collect(Collectors.toSet());
            QFilter idQF = new QFilter("id", QCP.not_in, currentId);
            event.addCustomQFilter(typeQF);
            event.addCustomQFilter(idQF);
        } else if (StringUtils.equals(key, "mul_use_org")) {
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
            // Only users without all-org permission get a filter; it limits the list to the orgs
            // from PermissionUtils and passes an extra show parameter to the picker.
            if (!hasPermOrgResult.hasAllOrgPerm()) {
                QFilter idQFilter = new QFilter("id", QCP.in, hasPermOrgResult.getHasPermOrgs());
                event.addCustomQFilter(idQFilter);
                event.getFormShowParameter().setCustomParam("orgViewSchemeNumber", "10");
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        ComboEdit checkLevel = this.getControl("chek_level");
        String checkType = (String) this.getModel().getValue("check_type");
        // A blank check_type leaves the combo's existing items untouched.
        if (checkLevel != null && StringUtils.isNotBlank(checkType)) {
            List<ComboItem> items = getCombo(checkType);
            checkLevel.setComboItems(items);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        if (StringUtils.equals(key, "add_engine")) {
            String checkType = (String) this.getModel().getValue("check_type");
            // The engine picker filters on check_type, so adding an engine row is cancelled with a
            // tip until the type is chosen.
            if (StringUtils.isBlank(checkType)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择业务环节。", "SchemeFormPlugin_0", "imc-irew-formplugin"));
                evt.setCancel(true);
            }
        } else if (StringUtils.equals(key, "add_condition")) {
            int count = this.getModel().getEntryRowCount("condition_entity");
            // The check runs before the row is added, so at four rows one more is allowed and at
            // five the click is cancelled.
            if (count >= 5) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("仅限添加5条查询条件设置。", "SchemeFormPlugin_1", "imc-irew-formplugin"));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        String key = e.getProperty().getName();
        switch (key) {
            case "check_type":
                // 业务环节改变 规则引擎字段，清空数据
                model.deleteEntryData("engine_entry");
                // 排查级别取值可以被修改
                ComboEdit checkLevel = this.getControl("chek_level");
                // The new value comes from the first change in the change set; null becomes "" and
                // then fails the blank check, so the combo keeps its old items.
                String checkType = Objects.toString(e.getChangeSet()[0].getNewValue(), "");
                if (checkLevel != null && StringUtils.isNotBlank(checkType)) {
                    List<ComboItem> items = getCombo(checkType);
                    checkLevel.setComboItems(items);
                }
                break;
        }
    }

    /**
     * Builds three combo items with values "0", "1" and "2" in high, middle, low order, pairing
     * each caption with the icon at the same index. Types "3" and "4" only swap the captions;
     * icons and values stay the same. For example, "3" yields ("高风险", "0", high icon), ("中风险",
     * "1", middle icon) and ("低风险", "2", low icon).
     */
    private List<ComboItem> getCombo(String checkType) {
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(3);
        List<String> captions = Lists.newArrayList(
                ResManager.loadKDString("高（严格管控）", "SchemeFormPlugin_2", "imc-irew-formplugin"),
                ResManager.loadKDString("中（中度警示）", "SchemeFormPlugin_3", "imc-irew-formplugin"),
                ResManager.loadKDString("低（轻度提示）", "SchemeFormPlugin_4", "imc-irew-formplugin"));
        List<String> imgs = Lists.newArrayList(
                "/icons/pc/label/fpy_high_risk.png",
                "/icons/pc/label/fpy_middle_risk.png",
                "/icons/pc/label/fpy_low_risk.png");
        if (StringUtils.equals("3", checkType) || StringUtils.equals("4", checkType)) {
            captions = Lists.newArrayList(
                    ResManager.loadKDString("高风险", "SchemeFormPlugin_5", "imc-irew-formplugin"),
                    ResManager.loadKDString("中风险", "SchemeFormPlugin_6", "imc-irew-formplugin"),
                    ResManager.loadKDString("低风险", "SchemeFormPlugin_7", "imc-irew-formplugin"));
        }
        for (int i = 0; i < captions.size(); i++) {
            ComboItem item = new ComboItem(new LocaleString(captions.get(i)), "" + i, imgs.get(i));
            items.add(item);
        }
        return items;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate op = (FormOperate) args.getSource();
        String opKey = op.getOperateKey();
        if (StringUtils.equals(opKey, "save")) {
            String checkType = (String) this.getModel().getValue("check_type");
            StringBuilder fields = new StringBuilder();
            // Required fields depend on the type: "1" and "2" require mul_entity_type, while "3"
            // and "4" require the date range, frequency, start date and use orgs. Any other type
            // adds nothing here.
            if (StringUtils.equals(checkType, "1") || StringUtils.equals(checkType, "2")) {
                checkFieldNull("mul_entity_type", fields);
            } else if (StringUtils.equals(checkType, "3") || StringUtils.equals(checkType, "4")) {
                checkFieldNull("date_range", fields);
                checkFieldNull("frequency", fields);
                checkFieldNull("start_date", fields);
                checkFieldNull("mul_use_org", fields);
            }
            // The engine entry is checked only when every type-specific field is filled, so the
            // tip lists either the missing fields or the missing engines, never both.
            if (StringUtils.isBlank(fields.toString())) {
                checkFieldNull("engine_entry", fields);
            }
            // Missing names are joined by '.', e.g. empty date_range and frequency give one tip
            // naming both, and the save is cancelled.
            if (StringUtils.isNotBlank(fields.toString())) {
                String tips = ResManager.loadKDString("请填写%s。", "SchemeFormPlugin_8", "imc-irew-formplugin");
                this.getView().showTipNotification(String.format(tips, fields.toString()));
                args.setCancel(true);
            }
        }
    }

    /**
     * Appends the display name of the field to msg when its value is a blank string, an empty
     * entry collection or null. A key that the model does not define is ignored.
     */
    private void checkFieldNull(String key,StringBuilder msg ){
        if(this.getModel().getProperty(key)!=null){
            IDataEntityProperty property = this.getModel().getProperty(key);
            // The value is read from the current data entity through the property, so entry fields
            // come back as a collection and plain fields as their value.
            Object value = property.getValue(this.getModel().getDataEntity(true));
            boolean needTips = false;
            if (value instanceof String && StringUtils.isBlank(value.toString())) {
                needTips = true;
            } else if (value instanceof DynamicObjectCollection && (value == null || ((DynamicObjectCollection) value).isEmpty())) {
                needTips = true;
            } else if (value == null) {
                needTips = true;
            }
            if (needTips) {
                if (msg.length() != 0) msg.append('.');
                msg.append(property.getDisplayName());
            }
        }
    }

}
