// Stand-in of the host platform (kd.bos): queries flat rows from the store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return MemoryStore.query(entity, fields, filters);
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = MemoryStore.query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
