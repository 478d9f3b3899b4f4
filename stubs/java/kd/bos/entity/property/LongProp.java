// Stand-in of the host platform (kd.bos): a long integer field.
package kd.bos.entity.property;

public class LongProp extends FieldProp {

    @Override
    public Object convert(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }
}
