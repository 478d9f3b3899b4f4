/*
 * Cancels a form's opening when the license check for the irew app fails, and shows the message
 * from that check; the list plugin calls the same static check.
 */
package kd.imc.irew.common.license;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.license.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 许可校验：irew 应用未获许可时不打开表单。
 */
public class LicenseFormPlugin extends AbstractFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        checkLicense(e);
    }

    /**
     * Static and package-private so both plugins share one check.
     */
    static void checkLicense(PreOpenFormEventArgs e) {
        LicenseCheckResult result = LicenseServiceHelper.checkByApp("irew");
        if (!result.getHasLicense()) {
            e.setCancel(true);
            e.setCancelMessage(result.getMsg());
        }
    }
}
