// Stand-in of the host platform (kd.bos): a decimal field.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {

    @Override
    public Object convert(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
    }
}
