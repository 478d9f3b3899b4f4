// Stand-in of the host platform (kd.bos): a record; values by property, entries as collections, and paths read
// through references ("ref.field", "ref_id" for a reference's pk, "id" for the record's pk).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this(type, null);
    }

    public DynamicObject(DynamicObjectType type, DynamicObject parent) {
        this.type = type;
        this.parent = parent;
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                values.put(property.getName(), new DynamicObjectCollection(((EntryProp) property).getDynamicCollectionItemPropertyType(), this));
            } else if (property instanceof MulBasedataProp) {
                values.put(property.getName(), ((MulBasedataProp) property).convert(null));
            } else if (property instanceof FieldProp) {
                values.put(property.getName(), ((FieldProp) property).getDefaultValue());
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public void setPkValue(Object pk) {
        values.put("id", pk);
    }

    public Object get(String path) {
        if ("id".equals(path) || type.getProperty(path) != null) {
            return values.get(path);
        }
        int dot = path.indexOf('.');
        if (dot > 0) {
            Object ref = get(path.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(path.substring(dot + 1)) : null;
        }
        if (path.endsWith("_id") && type.getProperty(path.substring(0, path.length() - 3)) != null) {
            Object ref = values.get(path.substring(0, path.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : 0L;
        }
        throw new IllegalArgumentException("属性不存在: " + type.getName() + "." + path);
    }

    public void set(String name, Object value) {
        IDataEntityProperty property = type.getProperty(name);
        if (property == null && !"id".equals(name)) {
            throw new IllegalArgumentException("属性不存在: " + type.getName() + "." + name);
        }
        values.put(name, property instanceof FieldProp ? ((FieldProp) property).convert(value) : value);
    }

    /** Puts a value as it is, for the flat rows of a query. */
    public void putRaw(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : String.valueOf(value);
    }

    public int getInt(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue()
                : value == null || value.toString().isEmpty() ? 0 : Integer.parseInt(value.toString());
    }

    public long getLong(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).longValue()
                : value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : value != null && "true".equalsIgnoreCase(value.toString());
    }

    public BigDecimal getBigDecimal(String path) {
        Object value = get(path);
        return value == null ? null : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String path) {
        return (Date) get(path);
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        return (DynamicObjectCollection) get(path);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
