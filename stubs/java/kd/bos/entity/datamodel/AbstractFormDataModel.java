// Stand-in of the host platform (kd.bos): a form's data: values by field, entries with a current row,
// and a change event for every value that changes.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

public class AbstractFormDataModel implements IDataModel {

    private final MainEntityType type;
    private final Consumer<PropertyChangedArgs> listener;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject dataEntity;
    private boolean dataChanged;

    public AbstractFormDataModel(MainEntityType type, Consumer<PropertyChangedArgs> listener) {
        this.type = type;
        this.listener = listener;
        this.dataEntity = new DynamicObject(type);
    }

    /** Shows a record: a new one or one loaded from the store. */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                currentRows.put(property.getName(), getEntryEntity(property.getName()).isEmpty() ? -1 : 0);
            }
        }
        dataChanged = false;
    }

    /** The entry that holds the field, or null for a field of the main record. */
    public EntryProp getEntryOf(String key) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp
                    && ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperty(key) != null) {
                return (EntryProp) property;
            }
        }
        return null;
    }

    @Override
    public Object getValue(String key) {
        EntryProp entry = getEntryOf(key);
        return entry == null ? dataEntity.get(key) : getValue(key, getEntryCurrentRowIndex(entry.getName()));
    }

    @Override
    public Object getValue(String key, int row) {
        EntryProp entry = getEntryOf(key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        DynamicObject rowEntity = getEntryRowEntity(entry.getName(), row);
        return rowEntity == null ? null : rowEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        EntryProp entry = getEntryOf(key);
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry.getName()));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        EntryProp entry = getEntryOf(key);
        DynamicObject target = entry == null ? dataEntity : getEntryRowEntity(entry.getName(), row);
        if (target == null) {
            return;
        }
        Object oldValue = target.get(key);
        target.set(key, value);
        Object newValue = target.get(key);
        if (!Objects.equals(oldValue, newValue)) {
            dataChanged = true;
            listener.accept(new PropertyChangedArgs(getProperty(key),
                    new ChangeData[]{new ChangeData(row, target, oldValue, newValue)}));
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        EntryProp entry = getEntryOf(key);
        return entry == null ? type.getProperty(key) : entry.getDynamicCollectionItemPropertyType().getProperty(key);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return dataEntity.getDynamicObjectCollection(entry);
    }

    public DynamicObjectCollection getEntityEntity(String entry) {
        return getEntryEntity(entry);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry, -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public int createNewEntryRow(String entry) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        rows.addNew();
        dataChanged = true;
        currentRows.put(entry, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
            dataChanged = true;
        }
        currentRows.put(entry, Math.min(getEntryCurrentRowIndex(entry), rows.size() - 1));
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        currentRows.put(entry, -1);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }
}
