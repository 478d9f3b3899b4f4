// Stand-in of the host platform (kd.bos): an integer field.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {

    @Override
    public Object convert(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return 0;
        }
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
    }
}
