// Stand-in of the host platform (kd.bos): a text field; as on the host, an empty one reads "".
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    @Override
    public Object convert(Object value) {
        return value == null ? "" : String.valueOf(value);
    }
}
