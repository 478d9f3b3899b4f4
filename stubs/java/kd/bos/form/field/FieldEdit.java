// Stand-in of the host platform (kd.bos): the control of a field.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private LocaleString caption;

    public FieldEdit(String key, IFormView view) {
        super(key, view);
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
