// Stand-in of the host platform (kd.bos): an entry (rows of fields) of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends FieldProp {

    private DynamicObjectType itemType;
    private String table;

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public IDataEntityType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    /** The table that saved rows are also written to, or null. */
    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    @Override
    public Object convert(Object value) {
        return value;
    }
}
