/*
 * Fills a combo box with the fields of the rim_invoice entity and, on a toolbar click, opens an
 * input suited to the chosen field. afterCreateNewData builds the combo items from entity
 * metadata. Entry properties are flattened into their child properties. itemClick reads the
 * selected combo value, looks up its EntityField through MetadataUtil, and branches on whether the
 * field refers to a base entity. Reference fields get a single-select list of that entity embedded
 * in the form. Other fields get a modal value-input dialog whose result comes back through
 * closedCallBack. The combo must be filled first, because itemClick takes its key from the combo's
 * model value.
 */
package kd.imc.irew.formplugin.engine;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.imc.irew.common.query.MetadataUtil;
import kd.imc.irew.common.query.model.EntityField;

public class BaseDataPlugin extends AbstractBasePlugIn {

    @Override
    public void registerListener(EventObject e) {
        // Only items of the "toolbarap" toolbar reach itemClick.
        addItemClickListeners("toolbarap");
    }

    /**
     * Builds one combo item per top-level property of rim_invoice, except that an entry property
     * contributes one item per child property instead of one for itself. Each caption is "display
     * name-property class", so a property shown as Amount whose class is X gets the caption
     * "Amount-X".
     */
    public void afterCreateNewData(EventObject e) {
        ComboEdit control = this.getControl("combofield");
        List<ComboItem> items = new ArrayList<>();

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_invoice");
        // If no metadata is found for rim_invoice, the list stays empty and the combo ends up with
        // no items.
        if (mainEntityType != null) {
            DataEntityPropertyCollection mainPros = mainEntityType.getProperties();

            for (IDataEntityProperty property : mainPros) {
                if (property instanceof EntryProp) {
                    EntryProp entry = (EntryProp) property;
                    DynamicObjectType dynamicObjectType = entry.getDynamicCollectionItemPropertyType();
                    DataEntityPropertyCollection propertyCollection = dynamicObjectType.getProperties();
                    for (IDataEntityProperty subProperty : propertyCollection) {
                        ComboItem item = new ComboItem();
                        item.setValue(subProperty.getName());
                        // A property without a display name still gets an item that carries its
                        // value but no caption.
                        if (subProperty.getDisplayName() != null) {
                            item.setCaption(new LocaleString(subProperty.getDisplayName().getLocaleValue() + "-" + subProperty.getClass().getSimpleName()));
                        }
                        items.add(item);
                    }
                } else {
                    ComboItem item = new ComboItem();
                    item.setValue(property.getName());
                    if (property.getDisplayName() != null) {
                        item.setCaption(new LocaleString(property.getDisplayName().getLocaleValue() + "-" + property.getClass().getSimpleName()));
                    }
                    items.add(item);
                }
            }
        }

        control.setComboItems(items);
        System.out.println(control);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Appending "" turns a null selection into the string "null" instead of throwing, so the
        // lookup then runs with that key.
        String fieldKey = this.getModel().getValue("combofield") + "";
        EntityField field = MetadataUtil.getEntityField("rim_invoice", fieldKey);

        // A base entity id marks a reference field. Its base-data list opens inside the
        // "flexpanelap" panel with single selection. Any other field opens the modal
        // "irew_input_value" form instead.
        if (field.getBaseEntityId() != null) {
            ListShowParameter lsp = ShowFormHelper.createShowListForm(field.getBaseEntityId(), true, 2);
            lsp.getOpenStyle().setTargetKey("flexpanelap");
            lsp.setMultiSelect(false);
            this.getView().showForm(lsp);
        } else {
            FormShowParameter param = new FormShowParameter();
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setFormId("irew_input_value");
            // The custom params give the input form the field's type, combo items and name, plus
            // multiSelect true, so it can render a matching editor.
            JSONObject businessParam = new JSONObject();
            businessParam.put("fieldType", field.getFieldType());
            businessParam.put("comboItems", field.getComboItems());
            businessParam.put("multiSelect", true);
            businessParam.put("fieldName", field.getFieldName());
            param.setCustomParams(businessParam);
            // Only this branch registers a close callback. The key equals the form id, so the
            // returned data can be told apart in closedCallBack.
            CloseCallBack closeCallBack = new CloseCallBack(this, "irew_input_value");
            param.setCloseCallBack(closeCallBack);
            this.getView().showForm(param);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        closedCallBackEvent.getReturnData();

        super.closedCallBack(closedCallBackEvent);
    }


}
