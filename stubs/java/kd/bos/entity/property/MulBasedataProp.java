// Stand-in of the host platform (kd.bos): references to several records of a base entity, kept as rows with
// fbasedataid (the record) and fbasedataid_id (its pk).
package kd.bos.entity.property;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends FieldProp {

    private String baseEntityId;
    private DynamicObjectType itemType;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
        itemType = new DynamicObjectType(getName());
        BasedataProp ref = new BasedataProp();
        ref.init("fbasedataid", null, itemType, null);
        ref.setBaseEntityId(baseEntityId);
        itemType.getProperties().add(ref);
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    @Override
    public Object convert(Object value) {
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, null);
        if (value == null) {
            return rows;
        }
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
        for (Object one : values) {
            Object ref = one instanceof DynamicObject && ((DynamicObject) one).getDynamicObjectType() == itemType
                    ? ((DynamicObject) one).get("fbasedataid") : one;
            rows.addNew().set("fbasedataid", ref);
        }
        return rows;
    }
}
