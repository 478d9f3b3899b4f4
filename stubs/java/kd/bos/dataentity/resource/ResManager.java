// Stand-in of the host platform (kd.bos): resource texts; gives back the text it is handed.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String app, Object... args) {
        return text;
    }
}
