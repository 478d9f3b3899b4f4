// Stand-in of the host platform (kd.bos): a text field.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
}
