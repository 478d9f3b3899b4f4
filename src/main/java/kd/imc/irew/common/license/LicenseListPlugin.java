/*
 * Gives lists the same license gate as forms by passing the open event to the form plugin's check,
 * which cancels the open when unlicensed.
 */
package kd.imc.irew.common.license;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 许可校验：irew 应用未获许可时不打开列表。
 */
public class LicenseListPlugin extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        LicenseFormPlugin.checkLicense(e);
    }
}
