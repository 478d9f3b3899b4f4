// Stand-in of the host platform (kd.bos): a multi-select combo field, kept as ",v1,v2,".
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
}
