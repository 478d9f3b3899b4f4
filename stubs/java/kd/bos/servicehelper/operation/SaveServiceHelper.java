// Stand-in of the host platform (kd.bos): saves records into the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            MemoryStore.save(record);
        }
        return records;
    }
}
