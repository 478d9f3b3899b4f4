// Stand-in of the host platform (kd.bos): the control of a combo field and the options it shows.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;

public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems = new ArrayList<>();

    public ComboEdit(String key, IFormView view) {
        super(key, view);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    @Override
    public String toString() {
        return getKey() + comboItems;
    }
}
