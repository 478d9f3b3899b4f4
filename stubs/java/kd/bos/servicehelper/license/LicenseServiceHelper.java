// Stand-in of the host platform (kd.bos): the licence service. No licence can be had here, so it always refuses.
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {

    /** The answer for an app: never licensed, with the reason. */
    public static LicenseCheckResult checkByApp(String appNumber) {
        return new LicenseCheckResult(false, String.format("应用“%s”未获得许可，请联系管理员。", appNumber));
    }
}
