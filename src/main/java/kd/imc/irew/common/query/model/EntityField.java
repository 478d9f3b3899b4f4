/*
 * Plain holder filled by the metadata lookup. Id, name and type are always set there, while at
 * most one of the basedata entity id and the combo items is set, so the other stays null.
 */
package kd.imc.irew.common.query.model;

import java.util.List;

import kd.bos.entity.ValueMapItem;

/**
 * 实体字段的描述：标识、名称、属性类型，基础资料字段的基础资料实体，下拉字段的选项。
 */
public class EntityField {

    /**
     * The key exactly as it was passed to the lookup.
     */
    private String fieldId;
    private String fieldName;
    /**
     * Simple class name of the property, e.g. ComboProp.
     */
    private String fieldType;
    private String baseEntityId;
    private List<ValueMapItem> comboItems;

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }
}
