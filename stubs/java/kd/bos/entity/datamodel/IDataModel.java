// Stand-in of the host platform (kd.bos): a form's data model.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String key);

    DynamicObjectCollection getEntryEntity(String entry);

    int getEntryRowCount(String entry);

    int getEntryCurrentRowIndex(String entry);

    void setEntryCurrentRowIndex(String entry, int row);

    int createNewEntryRow(String entry);

    void deleteEntryRow(String entry, int row);

    void deleteEntryData(String entry);

    DynamicObject getEntryRowEntity(String entry, int row);

    boolean getDataChanged();

    void setDataChanged(boolean changed);
}
