// Stand-in of the host platform (kd.bos): a reference to a record of a base entity; set by pk or by the record.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BasedataProp extends FieldProp {

    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public IDataEntityType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        if (value.toString().trim().isEmpty()) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(value, baseEntityId);
    }
}
