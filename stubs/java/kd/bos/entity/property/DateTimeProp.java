// Stand-in of the host platform (kd.bos): a date and time field.
package kd.bos.entity.property;

import java.util.Date;

public class DateTimeProp extends FieldProp {

    @Override
    public Object convert(Object value) {
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return value instanceof Date ? value : null;
    }
}
