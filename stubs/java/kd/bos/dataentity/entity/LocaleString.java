// Stand-in of the host platform (kd.bos): a text by language, zh_CN only here.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {

    public LocaleString() {
    }

    public LocaleString(String text) {
        put("zh_CN", text);
    }

    public String getLocaleValue() {
        return get("zh_CN");
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
