// Stand-in of the host platform (kd.bos): loads records from the store, whole or with the listed fields.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return MemoryStore.loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return MemoryStore.loadSingle(pk, type.getName());
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> records = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject record = MemoryStore.loadSingle(pk, type.getName());
            if (record != null) {
                records.add(record);
            }
        }
        return records.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return MemoryStore.load(entity, fields, filters).toArray(new DynamicObject[0]);
    }
}
