// Stand-in of the host platform (kd.bos): a row chosen in a list.
package kd.bos.entity.datamodel;

public class ListSelectedRow {

    private final Object primaryKeyValue;
    private final String number;
    private final String name;

    public ListSelectedRow(Object primaryKeyValue, String number, String name) {
        this.primaryKeyValue = primaryKeyValue;
        this.number = number;
        this.name = name;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
