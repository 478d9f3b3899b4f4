// Stand-in of the host platform (kd.bos): a check box field.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    @Override
    public Object convert(Object value) {
        if (value instanceof Boolean) {
            return value;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }
}
