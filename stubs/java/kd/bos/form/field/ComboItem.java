// Stand-in of the host platform (kd.bos): an option shown by a combo control.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {

    private String id;
    private String value;
    private LocaleString caption;
    private String imageKey;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value, String imageKey) {
        this.caption = caption;
        this.value = value;
        this.imageKey = imageKey;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getImageKey() {
        return imageKey;
    }

    @Override
    public String toString() {
        return value + "=" + caption;
    }
}
