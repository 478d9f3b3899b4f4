/*
 * Value-entry popup. The caller passes field metadata in custom params (fieldType, multiSelect,
 * fieldName, fieldId, condition, comboItems), and getValueControl maps fieldType to the single
 * input control used. After new data is created, initView hides the other properties, sets the
 * caption and fills the combo options, and propertyChanged shows or hides the custom date field.
 * On btnok, click turns the chosen input into a value string plus a display name, returns both to
 * the parent as a value/name map and closes the popup.
 */
package kd.imc.irew.formplugin.engine;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;

public class InputValuePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        initView();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change entry is checked. Option 999, the Custom option added in initView,
        // shows datefield for an explicit date, and any other option hides it.
        if ("date_type".equals(e.getProperty().getName())) {
            ChangeData[] changeData = e.getChangeSet();
            if ("999".equals(changeData[0].getNewValue())) {
                getView().setVisible(Boolean.TRUE, "datefield");
            } else {
                getView().setVisible(Boolean.FALSE, "datefield");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            // This is the same fieldType mapping that initView used, so the control read here is
            // the one that was shown.
            String controlName = getValueControl(customParams);
            String valueStr = null;
            String nameStr = "";
            if ("date_type".equals(controlName)) {
                String date_type = String.valueOf(getModel().getValue("date_type"));
                ComboProp entityProperty = (ComboProp) getModel().getProperty("date_type");
                // The display name is the caption of the metadata combo item whose value equals
                // the selection; if none matches, nameStr stays empty and the value is later used
                // as the name.
                List<ValueMapItem> items = entityProperty.getComboItems();
                for (ValueMapItem item :
                        items) {
                    if (item.getValue().equals(date_type)) {
                        nameStr = item.getName().getLocaleValue();
                        break;
                    }
                }
                // For Custom, the picked date becomes the value in 24-hour yyyy-MM-dd HH:mm:ss
                // form; a missing date gives a 3000 ms tip naming the field and nothing is
                // returned.
                if ("999".equals(getModel().getValue("date_type"))) {
                    Date date = (Date) getModel().getValue("datefield");
                    if (date == null) {
                        getView().showTipNotification(String.format(ResManager.loadKDString("请选择%s", "InputValuePlugin_0", "imc-irew-formplugin", new Object[0]), customParams.get("fieldName")), 3000);
                        return;
                    }
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    valueStr = sdf.format(date);
                } else {
                    // For any other option, the option value itself is the result.
                    valueStr = date_type;
                }
            } else {
                Object value = getModel().getValue(controlName);
                // Only null is rejected here, so an empty string still passes through.
                valueStr = value == null ? null : String.valueOf(value);
                if (valueStr == null) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("%s不能为空", "InputValuePlugin_1", "imc-irew-formplugin", new Object[0]), customParams.get("fieldName")), 3000);
                    return;
                }

                // 多选项
                FieldEdit fieldEdit = getControl(controlName);
                if (fieldEdit instanceof ComboEdit) {
                    // Captions come from the comboItems param, not from the control, and map each
                    // option value to its caption.
                    List<ComboItem> itemList = getComboItem(customParams);
                    if (!CollectionUtils.isEmpty(itemList)) {
                        Map<String,String> nameMap = new HashMap<>(itemList.size());
                        itemList.forEach(item->nameMap.put(item.getValue(),item.getCaption().getLocaleValue()));
                        // Multi-select values arrive comma-separated and empty pieces are skipped,
                        // so ",A,,B," becomes the value "A,B" with the name built from the
                        // captions of A and B in the same order.
                        String[] itemValues = valueStr.split(",");
                        StringBuilder keySb = new StringBuilder();
                        StringBuilder nameSb = new StringBuilder();
                        for (int i = 0; itemValues != null && i < itemValues.length; i++) {
                            if (StringUtils.isEmpty(itemValues[i])) {
                                continue;
                            }
                            if (keySb.length() > 0) {
                                keySb.append(',');
                                nameSb.append(',');
                            }
                            keySb.append(itemValues[i]);
                            nameSb.append(nameMap.get(itemValues[i]));
                        }
                        valueStr = keySb.toString();
                        nameStr = nameSb.toString();
                    }
                }
            }

            Map<String, String> data = new HashMap<>(4);
            data.put("value", valueStr);
            // The name falls back to the value when no caption was found, so a text or number
            // field returns the same string as both value and name.
            data.put("name", StringUtils.isEmpty(nameStr) ? valueStr : nameStr);
            // The data is handed back before close so the parent receives it.
            this.getView().returnDataToParent(data);

            getView().close();
        }
    }

    /**
     * This runs once after new data is created and prepares the single input control described by
     * the custom params.
     */
    private String initView() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String controlName = getValueControl(customParams);

        MainEntityType entityType = getModel().getDataEntityType();
        Collection<IDataEntityProperty> iDataEntityProperties = entityType.getProperties();
        // Every entity property except the chosen control is hidden, so among the entity's
        // properties only that input stays visible.
        for (IDataEntityProperty property :
                iDataEntityProperties) {
            if (!property.getName().equals(controlName)) {
                getView().setVisible(Boolean.FALSE, property.getName());
            }
        }
        getView().setVisible(Boolean.TRUE, controlName);
        FieldEdit fieldEdit = getControl(controlName);
        if (fieldEdit instanceof ComboEdit && "date_type".equals(controlName)) {

            // For date fields, unless the condition is "=", the options are replaced with a single
            // Custom option (value 999), so only an explicit date can be chosen; with "=" the
            // metadata options stay.
            String condition = (String) customParams.get("condition");
            if (!"=".equals(condition)) {
                ComboEdit comboEdit = (ComboEdit) fieldEdit;
                List<ComboItem> comboItems = Lists.newArrayList();
                ComboItem item = new ComboItem();
                item.setValue("999");
                item.setCaption(new LocaleString(ResManager.loadKDString("自定义", "InputValuePlugin_2", "imc-irew-formplugin", new Object[0])));
                comboItems.add(item);
                comboEdit.setComboItems(comboItems);
            }
        }
        // The caption is fieldName, or fieldId when no name is given.
        Object fieldName = customParams.get("fieldName");
        Object fieldId = customParams.get("fieldId");
        if (fieldName == null) {
            fieldEdit.setCaption(new LocaleString(String.valueOf(fieldId)));
        } else {
            fieldEdit.setCaption(new LocaleString(String.valueOf(fieldName)));
        }
        if ("combofield".equals(controlName)
                || "mulcombofield".equals(controlName)) {
            // Combo options from the comboItems param replace those from metadata, so click can
            // later map the selected values back to these captions.
            List<ComboItem> comboItems = getComboItem(customParams);
            if (comboItems != null) {
                ComboEdit control = getControl(controlName);
                control.setComboItems(comboItems);
            }
        }
        return controlName;
    }

    /**
     * fieldType is tested in order. Any type containing "Date" maps to date_type, then any
     * containing "Combo" maps to mulcombofield when multiSelect is "true" and to combofield
     * otherwise. Next come the exact names LongProp, DecimalProp and IntegerProp, and all else,
     * including a missing type read as "null", falls back to textfield; for example "DateTimeProp"
     * gives date_type.
     */
    private String getValueControl(Map<String, Object> customParams) {
        String fieldType = String.valueOf(customParams.get("fieldType"));
        String multiSelect = String.valueOf(customParams.get("multiSelect"));
        if (fieldType.indexOf("Date") >= 0) {
            return "date_type";
        } else if (fieldType.indexOf("Combo") >= 0) {
            // For combo types, each call also hides every non-combo input as a side effect.
            getView().setVisible(Boolean.FALSE, "date_type", "textfield", "integerfield",
                    "datefield", "decimalfield", "bigintfield");
            if ("true".equals(multiSelect)) {
                return "mulcombofield";
            }
            return "combofield";

        } else if ("LongProp".equals(fieldType)) {
            return "bigintfield";
        } else if ("DecimalProp".equals(fieldType)) {
            return "decimalfield";
        } else if ("IntegerProp".equals(fieldType)) {
            return "integerfield";
        } else {
            return "textfield";
        }


    }

    /**
     * The params are turned into JSON and parsed back so comboItems can be read as a JSONArray;
     * the params must therefore carry comboItems. Each entry needs a name object whose zh_CN text
     * becomes the caption, its value serves as both value and id, and entries without a name are
     * dropped.
     */
    private List<ComboItem> getComboItem(Map<String, Object> customParams) {
        String json = SerializationUtils.toJsonString(customParams);
        JSONObject jsonObj = JSONObject.parseObject(json);
        JSONArray comboItems = jsonObj.getJSONArray("comboItems");
        List<ComboItem> items = new ArrayList<>();
        for (int i = 0; i < comboItems.size(); i++) {
            JSONObject itemJson = comboItems.getJSONObject(i);
            ComboItem item = new ComboItem();
            JSONObject caption = itemJson.getJSONObject("name");
            if (caption != null) {
                item.setCaption(new LocaleString(caption.getString("zh_CN")));
                item.setValue(itemJson.getString("value"));
                item.setId(itemJson.getString("value"));
                items.add(item);
            }
        }
        return items;
    }
}
