// Stand-in of the host platform (kd.bos): the base of the field properties; it turns a value set on the field into
// the value the field keeps.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public abstract class FieldProp implements IDataEntityProperty {

    private String name;
    private LocaleString displayName;
    private IDataEntityType parent;
    private Object defaultValue;

    public void init(String name, String caption, IDataEntityType parent, Object defaultValue) {
        this.name = name;
        this.displayName = caption == null ? null : new LocaleString(caption);
        this.parent = parent;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public String getAlias() {
        return "f" + name;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    public Object getDefaultValue() {
        return convert(defaultValue);
    }

    /** The value the field keeps for a value set on it. */
    public Object convert(Object value) {
        return value == null ? null : String.valueOf(value);
    }
}
