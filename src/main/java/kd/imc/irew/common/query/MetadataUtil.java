/*
 * Resolves a field key on an entity into an EntityField and keeps the first hit. It searches the
 * header properties first, then each entry's row type, then the entity behind each header basedata
 * field. The result holds the display name, the property's class name as type, and either the
 * referenced entity id for basedata or the items for combo fields.
 */
package kd.imc.irew.common.query;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.imc.irew.common.query.model.EntityField;

/**
 * 元数据工具类
 */
public class MetadataUtil {

    /**
     * 实体的字段（表头或分录中，再到基础资料字段的基础资料实体中），实体或字段不存在时返回 null。
     */
    public static EntityField getEntityField(String entity, String key) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        if (entityType == null || key == null) {
            return null;
        }
        IDataEntityProperty property = entityType.getProperties().get(key);
        for (IDataEntityProperty entry : entityType.getProperties()) {
            // Once a match is found, the null check skips the remaining entries, so the first
            // entry holding the key wins.
            if (property == null && entry instanceof EntryProp) {
                property = ((EntryProp) entry).getDynamicCollectionItemPropertyType().getProperties().get(key);
            }
        }
        for (IDataEntityProperty basedata : entityType.getProperties()) {
            if (property == null && basedata instanceof BasedataProp) {
                // Only one level of basedata is searched, and a basedata field whose entity has no
                // metadata is skipped.
                MainEntityType baseType = EntityMetadataCache.getDataEntityType(((BasedataProp) basedata).getBaseEntityId());
                property = baseType == null ? null : baseType.getProperties().get(key);
            }
        }
        if (property == null) {
            return null;
        }
        EntityField field = new EntityField();
        field.setFieldId(key);
        field.setFieldName(property.getDisplayName() == null ? key : property.getDisplayName().getLocaleValue());
        field.setFieldType(property.getClass().getSimpleName());
        if (property instanceof BasedataProp) {
            field.setBaseEntityId(((BasedataProp) property).getBaseEntityId());
        } else if (property instanceof ComboProp) {
            field.setComboItems(((ComboProp) property).getComboItems());
        }
        return field;
    }
}
