// Stand-in of the host platform (kd.bos): the apps named in the loaded metadata.
package kd.bos.entity;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String number) {
        if (!EntityMetadataCache.knowsApp(number)) {
            throw new IllegalArgumentException("应用不存在: " + number);
        }
        return new AppInfo(number);
    }

    public static class AppInfo {
        private final String id;

        AppInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
